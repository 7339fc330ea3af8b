/*
 * Plain value record of a list's scroll state and visible track range.
 */
package com.velnoro.app.ui.shell.library

data class ScrollViewportSnapshot(
    val isScrolling: Boolean,
    val itemCount: Int,
    val firstTrack: Int,
    val lastTrack: Int,
    val loadedInViewport: Int,
)
