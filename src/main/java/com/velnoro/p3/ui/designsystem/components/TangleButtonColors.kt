/*
 * Holds the colors a button uses; a null background is allowed, unlike text and icon.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.Color

data class TangleButtonColors(
    val background: Color?,
    val text: Color,
    val icon: Color
) {
    override fun toString(): String = "ButtonColors(background=$background, text=$text, icon=$icon)"
}
