package com.velnoro.app.ui.shell.settings

/** Groups the source-tab callbacks. */
data class SettingsRekordboxSourceTabActions(
    val onPickLibraryPath: () -> Unit,
    val onSyncNow: () -> Unit,
    val onReconnect: () -> Unit,
    val onDisconnect: () -> Unit,
    val onDeleteData: () -> Unit,
    val onOpenBackupModal: () -> Unit = {},
    val onCreateBackup: () -> Unit = {},
    val onUpdateBackup: () -> Unit = {},
    val onRestoreBackup: () -> Unit = {},
    val liveWrite: SettingsRekordboxLiveWriteActions? = null,
)
