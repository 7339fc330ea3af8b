/*
 * Renders the account-creation dialog as a view of a RegistrationDialogState, passing field edits
 * and actions to AuthViewModel and redrawing whenever the state changes. The only local state is
 * whether the password is revealed. One isLoading flag disables every control, and googleLoading
 * decides which button shows the spinner: the Google button or the footer's primary action. The
 * error, success, forgot-password and sign-in sections appear only when the state calls for them.
 */
package com.velnoro.p3.ui.shell.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleButtonConfig
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.app.ui.auth.AuthDialogMode
import com.velnoro.app.ui.auth.AuthMessages
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.RegistrationDialogState

@Composable
fun MembershipRegistrationDialog(
    state: RegistrationDialogState,
    viewModel: AuthViewModel,
    onDismiss: () -> Unit,
) {
    // Read from the shell's composition local, and used only to decide whether the password reveal
    // button is offered.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    // Held with remember, so it survives recomposition but not leaving composition or
    // configuration changes, and the password starts hidden each time.
    var showPassword by remember { mutableStateOf(false) }

    // The primary spinner is shown only when loading is not a Google sign-in: with isLoading true
    // and googleLoading false, Create account spins; with both true, it stays disabled but without
    // a spinner.
    TangleDialog(
        header = TangleDialogHeader("Create account"),
        onDismiss = onDismiss,
        footer =
            TangleDialogFooter(
                primaryLabel = "Create account",
                onPrimary = viewModel::submitRegistration,
                primaryEnabled = !state.isLoading,
                primaryLoading = state.isLoading && !state.googleLoading,
                dismissLabel = "Cancel",
                onDismiss = onDismiss,
                primaryModifier = Modifier.testTag("ui-shell:auth-dialog:primary"),
            ),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        modifier = Modifier.testTag("ui-shell:auth-dialog"),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            // Mirrors the footer's loading logic, so only one of the two buttons shows a spinner
            // at a time. Filled appearance is used when membershipFlowEnabled is set, Tonal
            // otherwise.
            TangleButton(
                label = "Continue with Google",
                onClick = viewModel::startGoogleSignIn,
                enabled = !state.isLoading,
                loading = state.isLoading && state.googleLoading,
                appearance = if (state.membershipFlowEnabled) TangleButtonAppearance.Filled else TangleButtonAppearance.Tonal,
                tone = TangleButtonTone.Neutral,
                size = TangleButtonSize.Medium,
                leadingIcon = googleLogo,
                showLeadingIcon = true,
                modifier = Modifier.fillMaxWidth().testTag("ui-shell:auth-dialog:google-sign-in"),
            )
            AuthOrDivider()
            // The show/hide password toggle is only offered in the compact shell chrome.
            val passwordAction =
                if (isCompact) {
                    // The label reflects the current flag, and tapping flips it, which triggers a
                    // recomposition that updates both the label and the flag passed to the fields.
                    TangleButtonConfig(
                        label = if (showPassword) "Hide" else "Show",
                        onClick = { showPassword = !showPassword },
                        trailingIcon = null,
                    )
                } else {
                    // With no config passed, the fields get no trailing button in non-compact
                    // chrome, and showPassword stays false.
                    null
                }
            // Receives the inverse of showPassword, and every input is disabled while a request is
            // in flight. Focus changes on the confirm field are reported through
            // setConfirmPasswordLeft.
            authInputFields(
                state = state,
                onEmailChange = viewModel::updateEmail,
                onPasswordChange = viewModel::updatePassword,
                onConfirmPasswordChange = viewModel::updateConfirmPassword,
                onConfirmFocusChange = viewModel::setConfirmPasswordLeft,
                showPasswordToggle = !showPassword,
                trailingButton = passwordAction,
                enabled = !state.isLoading,
            )
            // The error and success messages are independent, so both render, error first, if the
            // state carries both.
            state.error?.let { error ->
                TangleText(text = error, style = TangleDesignSystem.typography.bodyStyle(), color = DesignColors.DarkTertiary.tone3)
            }
            state.successMessage?.let { success ->
                TangleText(text = success, style = TangleDesignSystem.typography.bodyStyle(), color = DesignColors.DarkTertiary.tone1)
            }
            // The reset link is shown only when the state requests it, and it is also disabled
            // during loading.
            if (state.showForgotPassword) {
                TangleButton(
                    label = "Forgot password?",
                    onClick = viewModel::sendPasswordReset,
                    appearance = TangleButtonAppearance.Link,
                    enabled = !state.isLoading,
                )
            }
            // Whether the sign-in hint appears is decided by AuthMessages.showEmailHint from the
            // whole state. The FlowRow lets the link wrap below the text when the width is narrow.
            if (AuthMessages.showEmailHint(state)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small)) {
                    TangleText("Already have an account?", style = TangleDesignSystem.typography.bodyStyle())
                    // Asks the view model to switch to sign-in mode; this dialog does nothing
                    // else, so what appears next comes from the state it publishes.
                    TangleButton(
                        label = "Sign in",
                        onClick = { viewModel.switchMode(AuthDialogMode.SIGN_IN) },
                        appearance = TangleButtonAppearance.Link,
                        enabled = !state.isLoading,
                    )
                }
            }
        }
    }
}
