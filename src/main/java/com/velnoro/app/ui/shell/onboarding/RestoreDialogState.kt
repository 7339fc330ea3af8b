package com.velnoro.app.ui.shell.onboarding

/**
 * Dialog states for the restore flow; each variant selects which dialog is shown.
 */
sealed interface RestoreDialogState {
    /** Confirmation step of the restore. */
    data object Confirmation : RestoreDialogState

    /** The restore failed with the given [kind]. */
    data class Error(
        val kind: RestoreErrorKind,
    ) : RestoreDialogState

    /** Restarting the restore failed. */
    data object RestartFailed : RestoreDialogState
}
