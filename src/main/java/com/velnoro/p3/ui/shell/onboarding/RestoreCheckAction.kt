/*
 * Checks an entered restore code from a suspending call and turns the outcome into dialog state.
 * Each failure path clears the loading flag and then sets the dialog state. A successful restart
 * leaves both the flag and the dialog as they were.
 */
package com.velnoro.p3.ui.shell.onboarding

import androidx.compose.runtime.MutableState
import com.velnoro.app.ui.shell.onboarding.OnboardingViewModel2
import com.velnoro.app.ui.shell.onboarding.RestartState
import com.velnoro.app.ui.shell.onboarding.RestoreDialogState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class RestoreCheckAction(
    private val enabled: Boolean,
    private val viewModel: OnboardingViewModel2?,
    private val input: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val dialogState: MutableState<RestoreDialogState>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Surrounding whitespace is trimmed, and empty or whitespace-only input gives null, which
        // sends the call down the failure branch below.
        val normalizedCode = input.normalizedCode()
        val result = if (enabled && viewModel != null && normalizedCode != null) {
            viewModel.checkRestore(normalizedCode)
        } else {
            // Runs when the check is disabled, no view model exists or nothing was entered. The
            // failure appears only after this pause, the same way for each of the three causes.
            delay(650)
            loading.setSubmitting(false)
            dialogState.setFormState(RestoreDialogState.RestartFailed)
            return
        }
        when (result) {
            // Neither the loading flag nor the dialog state is touched here.
            RestartState.SuccessRestarting -> Unit
            RestartState.RestartFailed -> {
                loading.setSubmitting(false)
                dialogState.setFormState(RestoreDialogState.RestartFailed)
            }
            is RestartState.Failed -> {
                loading.setSubmitting(false)
                // Passes the failure kind through into the dialog's Error state.
                dialogState.setFormState(RestoreDialogState.Error(result.kind))
            }
        }
    }
}

/** The entered backup's location, trimmed; null while nothing is entered. */
private fun MutableState<String>.normalizedCode(): String? = value.trim().takeIf { it.isNotEmpty() }

private fun MutableState<Boolean>.setSubmitting(submitting: Boolean) {
    value = submitting
}

private fun MutableState<RestoreDialogState>.setFormState(state: RestoreDialogState) {
    value = state
}
