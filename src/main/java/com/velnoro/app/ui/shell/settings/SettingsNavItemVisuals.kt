/*
 * Groups the background, icon and text colours and the text style used to draw one settings
 * navigation item.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

data class SettingsNavItemVisuals(
    val background: Color,
    val icon: Color,
    val text: Color,
    val textStyle: TextStyle,
)
