package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Submits the entered restore code and maps the outcome onto the loading flag and the dialog
 * state.
 */
class RestoreCheckAction(
    private val enabled: Boolean,
    private val viewModel: OnboardingViewModel?,
    private val input: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val dialogState: MutableState<RestoreDialogState>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val normalizedCode = input.normalizedCode()
        // The check runs only when enabled, a view model exists and the code normalizes to
        // non-null; otherwise it goes straight to the failure path.
        val result = if (enabled && viewModel != null && normalizedCode != null) {
            viewModel.checkRestore(normalizedCode)
        } else {
            // Waits 650 ms before showing the failure, so the loading state stays visible briefly
            // instead of flickering.
            delay(650)
            loading.setSubmitting(false)
            dialogState.setFormState(RestoreDialogState.RestoreRestartFailed)
            return
        }
        when (result) {
            // On success loading stays on, since the app is restarting and no dialog update is
            // wanted.
            RestartState.SuccessRestarting -> Unit
            RestartState.RestartFailed -> {
                loading.setSubmitting(false)
                dialogState.setFormState(RestoreDialogState.RestoreRestartFailed)
            }
            is RestartState.FailedState -> {
                loading.setSubmitting(false)
                // Carries the failure kind into the dialog so the error shown matches the cause.
                dialogState.setFormState(RestoreDialogState.RestoreError(result.kind))
            }
        }
    }
}
