/*
 * Dialog colors for overlay, surface, border and scrollbar thumb, none nullable.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color

data class DialogRoleTokens(
    val overlay: Color,
    val surface: Color,
    val border: Color,
    val scrollbarThumb: Color
)
