package com.velnoro.app.ui.shell.settings

/** Actions for the settings source page headers. */
data class SettingsSourcePageHeaderActions(
    val onBandcampSyncNow: () -> Unit = {},
    val onBandcampReconnect: () -> Unit = {},
    val onOAuthSyncNow: (SettingsDestination.MusicSource) -> Unit = {},
    val onOAuthReconnect: (SettingsDestination.MusicSource) -> Unit = {},
    val onOAuthCancel: (SettingsDestination.MusicSource) -> Unit = {},
    val onRekordboxSyncNow: () -> Unit = {},
    val onITunesSyncNow: () -> Unit = {},
    val onFilesSyncNow: () -> Unit = {},
)
