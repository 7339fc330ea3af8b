package com.velnoro.app.ui.shell.settings

/**
 * Callbacks for the iTunes settings source tab.
 */
internal data class SettingsITunesSourceTabActions(
    val onConnectDefault: () -> Unit,
    val onSyncNow: () -> Unit,
    val onDisconnect: () -> Unit,
    val onDeleteData: () -> Unit,
    val onChooseExport: () -> Unit,
    val onRefreshExport: () -> Unit,
)
