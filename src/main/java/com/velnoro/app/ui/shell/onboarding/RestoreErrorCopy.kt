package com.velnoro.app.ui.shell.onboarding

/**
 * Copy for the Restore Error dialog.
 */
data class RestoreErrorCopy(
    val title: String,
    val message: String,
    val primaryLabel: String,
)
