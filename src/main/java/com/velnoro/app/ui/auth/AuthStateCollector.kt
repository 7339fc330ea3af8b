/*
 * Turns auth-state emissions into dialog updates: a confirmation that still requires sign-in
 * switches the dialog to sign-in, and every other emission is ignored.
 */
package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.AuthState
import kotlinx.coroutines.flow.FlowCollector

internal class AuthStateCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        if (value is AuthState.Confirmed && value.requiresSignIn) {
            // Error and loginSucceeded are cleared so an earlier failure or success can't linger
            // beside the confirmation message.
            viewModel.mutableState.value = viewModel.mutableState.value.copy(
                mode = AuthDialogMode.SIGN_IN,
                email = value.email,
                awaitingConfirmationEmail = value.email,
                error = null,
                successMessage = "Email confirmed! Sign in to continue.",
                loginSucceeded = false,
            )
        }
    }
}
