package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.Color

/**
 * Resolved brand colors for a source icon container.
 */
data class SourceBrandColors(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val tertiaryHover: Color,
)
