/*
 * Colors for an action's background, text and icon, with optional hover variants.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color

data class ActionRoleTokens(
    val background: Color?,
    val backgroundHover: Color?,
    val text: Color,
    val textHover: Color? = null,
    val icon: Color,
    val iconHover: Color? = null
)
