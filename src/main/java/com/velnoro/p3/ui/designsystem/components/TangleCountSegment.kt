package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color

/**
 * Segment model with a value, a label, a count and an optional dot color.
 */
data class TangleCountSegment<T>(
    val value: T,
    val label: String,
    val count: Int,
    val dotColor: Color? = null
)
