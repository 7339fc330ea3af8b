package com.velnoro.app.ui.shell.settings

/** Actions for the settings source page headers. */
data class SettingsSourcePageHeaderActions(
    val onBandcampSyncNow: () -> Unit = {},
    val onBandcampReconnect: () -> Unit = {},
    val onOAuthSyncNow: (SettingsActions.SettingsItemKeys) -> Unit = {},
    val onOAuthReconnect: (SettingsActions.SettingsItemKeys) -> Unit = {},
    val onOAuthCancel: (SettingsActions.SettingsItemKeys) -> Unit = {},
    val onRekordboxSyncNow: () -> Unit = {},
    val onITunesSyncNow: () -> Unit = {},
    val onFilesSyncNow: () -> Unit = {},
)
