package com.velnoro.app.ui.shell.library

/**
 * Pending programmatic scroll to [targetListIndex], with the sticky header height in pixels.
 */
data class PendingKeyboardScroll(
    val targetListIndex: Int,
    val stickyHeaderHeightPx: Int,
)
