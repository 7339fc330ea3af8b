/*
 * Carries a label and an optional icon for one source type choice.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsSourceTypeOption(
    val label: String,
    val icon: ImageVector?,
)
