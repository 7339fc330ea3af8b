package com.velnoro.app.ui.auth

import kotlinx.coroutines.flow.FlowCollector

/**
 * Syncs the dialog state with the membership flow flag; turning it off also
 * stops any pending email request and resets the email-login step.
 */
internal class AwaitingConfirmationCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Repeating the current value is a no-op, so a replayed flag never wipes errors or cancels
        // a pending send.
        if (viewModel.mutableState.value.isMembershipFlowEnabled == value) return
        if (!value) {
            viewModel.clearEmailSendState()
            // Cancelling before the state copy keeps an in-flight send from writing results after
            // the email step is reset.
            viewModel.sendLinkJob?.cancel()
        }
        val current = viewModel.mutableState.value
        viewModel.mutableState.value = current.copy(
            isMembershipFlowEnabled = value,
            loginEmailStep = if (value) current.loginEmailStep else LoginEmailStep.LOGIN,
            loginEmailError = null,
            loginPasswordError = null,
            loginPasswordConfirmError = null,
            emailRequestSent = if (value) current.emailRequestSent else false,
            isSendingEmailRequest = if (!value && current.loginFlow == AuthDialogMode.SIGN_IN && !current.isGoogleAuthenticating) {
                false
            } else {
                current.isSendingEmailRequest
            },
            magicLinkSent = if (value) current.magicLinkSent else false,
        )
    }
}
