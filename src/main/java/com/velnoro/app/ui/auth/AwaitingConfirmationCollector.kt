/*
 * Applies each emitted Boolean to membershipFlowEnabled in the view model's shared state, and
 * resets the email fields and errors on every real change.
 */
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
        // Duplicate emissions return here, so a repeated value never wipes field errors or
        // loading.
        if (viewModel.mutableState.value.membershipFlowEnabled == value) return
        if (!value) {
            viewModel.cancelPending()
            viewModel.pollJob?.cancel()
        }
        val current = viewModel.mutableState.value
        viewModel.mutableState.value = current.copy(
            membershipFlowEnabled = value,
            emailStep = if (value) current.emailStep else LoginEmailStep.LOGIN,
            emailError = null,
            passwordError = null,
            confirmPasswordError = null,
            emailRequestSent = if (value) current.emailRequestSent else false,
            isLoading = if (!value && current.mode == AuthDialogMode.SIGN_IN && !current.googleLoading) {
                false
            } else {
                current.isLoading
            },
            magicLinkSent = if (value) current.magicLinkSent else false,
        )
    }
}
