/*
 * Pairs a divider color with its stroke width for header edges.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class TangleTableHeaderDividerStyle(
    val color: Color,
    val width: Dp,
)
