/*
 * Carries the three flags computed for the empty connect state.
 */
package com.velnoro.app.ui.shell.settings

data class SettingsOAuthEmptyConnectUi(
    val primaryEnabled: Boolean,
    val waitingForBrowser: Boolean,
    val isSyncing: Boolean,
)
