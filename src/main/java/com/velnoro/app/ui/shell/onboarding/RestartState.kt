/*
 * Restart outcomes: restarting after success, a failed restart, or a restore error kind.
 */
package com.velnoro.app.ui.shell.onboarding

sealed interface RestartState {
    data object SuccessRestarting : RestartState
    data object RestartFailed : RestartState
    data class Failed(val kind: RestoreErrorKind) : RestartState
}
