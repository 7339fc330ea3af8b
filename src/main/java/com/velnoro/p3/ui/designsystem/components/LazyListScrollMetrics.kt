package com.velnoro.p3.ui.designsystem.components

/**
 * Pixel scroll position and its maximum, so a scrollbar can size and place its thumb.
 */
internal data class LazyListScrollMetrics(
    val maxScrollValue: Int,
    val scrollValue: Int,
)
