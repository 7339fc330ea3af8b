package com.velnoro.app.ui.shell.settings

/** Callback bundle for Live Sync undo and review actions. */
data class SettingsLiveSyncActions(
    val onUndo: (Long) -> Unit,
    val onUndoLastHour: () -> Unit,
    val onReview: (LiveSyncHeldRow) -> Unit,
    val onDismissMessage: () -> Unit,
)
