/*
 * Groups an icon color, a border color, and resting and hovered background colors.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color

internal data class SourceRole(
    val icon: Color,
    val border: Color,
    val background: Color,
    val backgroundHovered: Color,
)
