package com.velnoro.p3.ui.keyboard

/**
 * A laid-out list item: its list index, and its offset and size in pixels along the scroll axis.
 */
data class VisibleItem(
    val index: Int,
    val offset: Int,
    val size: Int,
)
