package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Optional settings for a source connect card's primary action, syncing state, footnote and error
 * text; every field has a default, and the action is enabled by default.
 */
data class SettingsSourceConnectCardOptions(
    // Whether the primary action button is enabled.
    val primaryActionEnabled: Boolean = true,
    val primaryActionLeadingIcon: ImageVector? = null,
    val isSyncing: Boolean = false,
    val footnote: String? = null,
    val errorText: String? = null,
    val showPrimaryActionInContent: Boolean = false,
)
