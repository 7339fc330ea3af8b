/*
 * Describes one header action button as an immutable value: its label, click callback, state
 * flags, styling, optional icons and an optional cancel callback.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone

/**
 * Equality includes both callbacks, so instances built with different lambda objects compare
 * unequal even when every other field matches.
 */
data class SettingsPageHeaderAction(
    val text: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val loading: Boolean = false,
    val appearance: TangleButtonAppearance = TangleButtonAppearance.Tonal,
    val tone: TangleButtonTone = TangleButtonTone.Neutral,
    val leadingIcon: ImageVector? = null,
    val trailingIcon: ImageVector? = null,
    val oauthWaitingCancel: Boolean = false,
    val waitingText: String? = null,
    val onCancel: (() -> Unit)? = null
)
