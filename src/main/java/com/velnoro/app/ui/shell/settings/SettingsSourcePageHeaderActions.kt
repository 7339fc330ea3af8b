package com.velnoro.app.ui.shell.settings

/** Actions for the settings source page headers. */
data class SettingsSourcePageHeaderActions(
    val bandcampSyncNow: () -> Unit = {},
    val bandcampReconnect: () -> Unit = {},
    val oAuthSyncNow: (SettingsDestination.MusicSource) -> Unit = {},
    val oAuthReconnect: (SettingsDestination.MusicSource) -> Unit = {},
    val oAuthCancel: (SettingsDestination.MusicSource) -> Unit = {},
    val rekordboxSyncNow: () -> Unit = {},
    val iTunesSyncNow: () -> Unit = {},
    val filesSyncNow: () -> Unit = {},
)
