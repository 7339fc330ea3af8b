package com.velnoro.p3.ui.designsystem.components

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.AppIcons

/**
 * Configuration for a button
 *
 * @param label The button's text
 * @param onClick Called when button is tapped
 * @param trailingIcon Optional icon to show after the label
 * @param enabled Whether the button is enabled
 * @param loading Whether the button is in a loading state
 */
class TangleButtonConfig(
    val label: String,
    val onClick: () -> Unit,
    val trailingIcon: ImageVector? = AppIcons.arrowSquareOut,
    val enabled: Boolean = true,
    val loading: Boolean = false
)
