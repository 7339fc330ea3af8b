/*
 * Shows an inline login form driven entirely by the view model's state: user input goes to view
 * model methods through one shared actions bundle, and the resulting state picks which dialog, if
 * any, appears over the form. Sign-in outcomes are handed back to the caller through the
 * registration effects.
 */
package com.velnoro.p3.ui.shell.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.LoginEmailStep

@Composable
fun MembershipInlineLogin(
    viewModel: AuthViewModel,
    onDismiss: (() -> Unit)?,
    onAuthenticated: () -> Unit,
    onEmailSubmitted: (String) -> Unit,
) {
    // Each state emission recomposes this function, so the form and both dialog branches below
    // read the same snapshot.
    val loginState by viewModel.state.collectAsState()

    // Dismissing here resets the form instead of calling the caller's onDismiss. An
    // already-subscribed outcome is reported through onEmailSubmitted.
    RegistrationOutcomeEffects(
        state = loginState,
        viewModel = viewModel,
        onDismiss = { viewModel.resetForm() },
        onAwaitingDismiss = null,
        onAlreadySubscribed = onEmailSubmitted,
        onRegistered = onAuthenticated,
        onDone = null,
    )

    val actions = MembershipLoginActions(
        onLogin = viewModel::submitLogin,
        onGoogleSignIn = viewModel::startGoogleSignIn,
        onRequestMagicLink = viewModel::sendMagicLink,
        onForgotPassword = viewModel::sendPasswordReset,
        onEmailChanged = viewModel::updateEmail,
        onPasswordChanged = viewModel::updatePassword,
        onSendEmailLink = viewModel::submit,
        onBackToLogin = viewModel::backToLogin,
    )

    // Password visibility is kept in the composable rather than the view model, so it survives
    // recomposition but resets when this leaves composition.
    var showPassword by remember { mutableStateOf(false) }

    MembershipLoginFields(
        viewModel = loginState,
        actions = actions,
        onDismiss = onDismiss,
        showDismissButton = true,
        showPassword = showPassword,
        onVisibilityChange = { showPassword = it },
        showSignUpLink = true,
    )

    // The confirmation dialog takes priority, so it and the email dialog are never shown together.
    if (loginState.awaitingConfirmation) {
        // A missing email is shown as an empty string.
        val signUpMail = loginState.awaitingConfirmationEmail.orEmpty()
        AwaitingConfirmationDialog(
            email = signUpMail,
            successMessage = loginState.successMessage,
            errorMessage = loginState.error,
            isLoading = loginState.isLoading,
            onResend = viewModel::resendConfirmation,
            onDismiss = { viewModel.resetForm() },
        )
    } else if (loginState.emailStep != LoginEmailStep.LOGIN) {
        // When the step or the request-sent flag changes, the dialog's remembered state is
        // discarded and rebuilt.
        key(loginState.emailStep, loginState.emailRequestSent) {
            LoginEmailDialog(
                state = loginState,
                actions = actions,
                onBackToLogin = viewModel::backToLogin,
                isNarrowWindow = true,
                onSendAgain = viewModel::sendAgain,
            )
        }
    }
}
