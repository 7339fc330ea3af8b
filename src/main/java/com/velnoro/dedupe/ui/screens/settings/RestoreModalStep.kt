package com.velnoro.dedupe.ui.screens.settings

/** The steps of the restore dialog: no backup found, pick one, confirm the restore. */
internal enum class RestoreModalStep {
    NoBackups,
    SelectBackup,
    ConfirmRestore,
}
