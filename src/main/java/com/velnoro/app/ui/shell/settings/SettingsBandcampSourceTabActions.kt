package com.velnoro.app.ui.shell.settings

/** Actions for [SettingsBandcampSourceTab]. */
data class SettingsBandcampSourceTabActions(
    val onConnect: (String) -> Unit,
    val onReconnect: () -> Unit,
    val onDisconnect: () -> Unit,
    val onDeleteData: () -> Unit,
    val onSyncNow: () -> Unit,
    val onAnalyzeTracksMissingBpmChange: (Boolean) -> Unit,
    val onListSyncedChange: (String, Boolean) -> Unit,
    val fullAccess: SettingsBandcampFullAccessActions,
    val profile: SettingsBandcampProfileActions,
    val purchaseDownloads: SettingsBandcampPurchaseDownloadsActions,
)
