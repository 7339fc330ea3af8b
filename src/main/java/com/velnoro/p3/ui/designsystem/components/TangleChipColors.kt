package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color

/**
 * Color set for chip rendering.
 */
data class TangleChipColors(
    val background: Color?,
    val text: Color,
    val leadingIcon: Color,
    val closeIcon: Color,
    val border: Color?,
    val accentIcon: Color? = null,
)
