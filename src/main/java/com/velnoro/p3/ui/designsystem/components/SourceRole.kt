package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color

/**
 * Four related colours grouped so components pick one role per source.
 */
private data class SourceRole(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val tertiaryHover: Color,
)
