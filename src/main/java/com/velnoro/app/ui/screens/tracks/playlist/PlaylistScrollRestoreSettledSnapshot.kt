/*
 * Holds the list measurements captured once a scroll restore has settled.
 */
package com.velnoro.app.ui.screens.tracks.playlist

internal data class PlaylistScrollRestoreSettledSnapshot(
    val placeholdersBefore: Int,
    val loadedItemsSize: Int,
    val itemCount: Int,
    val totalItemsCount: Int,
)
