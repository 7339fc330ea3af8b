/*
 * Holds two independent flags for whether the start and end dividers show.
 */
package com.velnoro.app.ui.shell.library

data class HeaderDividerVisibility(
    val showStart: Boolean,
    val showEnd: Boolean,
)
