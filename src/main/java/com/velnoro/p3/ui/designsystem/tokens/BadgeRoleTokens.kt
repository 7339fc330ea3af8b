/*
 * Four nullable badge colors: background, border, text and icon.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color

data class BadgeRoleTokens(
    val background: Color?,
    val border: Color?,
    val text: Color?,
    val icon: Color?
)
