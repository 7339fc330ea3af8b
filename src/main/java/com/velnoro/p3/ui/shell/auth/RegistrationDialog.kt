/*
 * Renders the sign-in and registration dialog from the AuthViewModel state flow and sends user
 * actions back to that view model. RegistrationDialog first runs RegistrationOutcomeEffects, which
 * turns one-shot flags in the state into caller callbacks. It then shows one of four things: a
 * pending-confirmation dialog, a membership register dialog, a membership login dialog, or the
 * generic form. The generic form has two layouts. Normally it is a compact-width dialog with
 * footer actions; when the shell chrome is Compact, it is a full-width sheet with the primary
 * button inline and a locally remembered show/hide toggle for the password. Every primary submit
 * goes through toggleAuthMode, which calls submitLogin or submitRegistration depending on the
 * current mode.
 */
package com.velnoro.p3.ui.shell.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.app.ui.auth.AuthDialogMode
import com.velnoro.app.ui.auth.AuthMessages
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.RegistrationDialogState
import com.velnoro.app.ui.auth.isFormValid
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonConfig
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.designsystem.tokens.TangleTypography
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Entry point for the auth dialog. The order of the when branches matters: awaitingConfirmation is
 * tested before any membership or mode check. For example, with awaitingConfirmation true,
 * membershipFlowEnabled true and mode REGISTER, the result is the confirmation dialog, or nothing
 * at all if onAwaitingDismiss was supplied.
 */
@Composable
fun RegistrationDialog(
    viewModel: AuthViewModel,
    onDismiss: () -> Unit,
    onAwaitingDismiss: (() -> Unit)? = null,
    onAlreadySubscribed: ((String) -> Unit)? = null,
    onSubscribe: (() -> Unit)? = null,
    onRegistered: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
) {
    // Each emission of viewModel.state triggers a recomposition, and uiState is the snapshot used
    // for the whole pass.
    val uiState by viewModel.state.collectAsState()
    // Effects are composed before the when and on every pass, including the branch that renders
    // nothing, so onAwaitingDismiss and the other outcome callbacks still fire in that case.
    RegistrationOutcomeEffects(uiState, viewModel, onDismiss, onAwaitingDismiss, onAlreadySubscribed, onRegistered, onDone)

    when {
        // The caller takes over while the confirmation is pending.
        uiState.awaitingConfirmation && onAwaitingDismiss != null -> Unit
        // A null awaitingConfirmationEmail is replaced with an empty string before it reaches the
        // confirmation text.
        uiState.awaitingConfirmation -> AwaitingConfirmationDialog(
            email = uiState.awaitingConfirmationEmail ?: "",
            successMessage = uiState.successMessage,
            errorMessage = uiState.error,
            isLoading = uiState.isLoading,
            onResend = { viewModel.resendConfirmation() },
            onDismiss = onDismiss,
        )
        // The when on mode in toggleAuthMode is exhaustive with two branches, so these two lines
        // cover every mode. The else branch is therefore reached only when membershipFlowEnabled
        // is false.
        uiState.membershipFlowEnabled && uiState.mode == AuthDialogMode.REGISTER -> MembershipRegistrationDialog(uiState, viewModel, onDismiss)
        uiState.membershipFlowEnabled && uiState.mode == AuthDialogMode.SIGN_IN -> MembershipLoginDialog(uiState, viewModel, onDismiss, onSubscribe)
        else -> AuthFormDialog(uiState, viewModel, onDismiss, onSubscribe)
    }
}

/**
 * Computes the title, button label and submit enablement once, then hands them to whichever layout
 * the shell chrome selects.
 */
@Composable
private fun AuthFormDialog(
    state: RegistrationDialogState,
    viewModel: AuthViewModel,
    onDismiss: () -> Unit,
    onSubscribe: (() -> Unit)?,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val title = AuthMessages.dialogTitle(state)
    val buttonLabel = AuthMessages.buttonLabel(state)
    // In the paid flow the primary action is gated only on loading, not on field contents, so a
    // submit with empty fields is possible there; otherwise state.isFormValid() decides.
    val isFormValid = if (viewModel.isBillingGated) !state.isLoading else state.isFormValid()

    // In Compact chrome the full-width sheet replaces the dialog entirely. The early return keeps
    // the footer dialog below from also composing.
    if (LocalShellChrome.current == ShellChrome.Compact) {
        CompactAuthSheet(state, viewModel, title, buttonLabel, isFormValid, onDismiss, onSubscribe)
        return
    }

    // In this layout the primary and Cancel actions live in the dialog footer rather than in the
    // body, and the footer shows a loading state while state.isLoading is true.
    TangleDialog(
        header = TangleDialogHeader(title = title, showDismissControl = true),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("ui-shell:auth-dialog"),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = buttonLabel,
            onPrimary = { viewModel.toggleAuthMode(state) },
            primaryEnabled = isFormValid,
            primaryLoading = state.isLoading,
            dismissLabel = "Cancel",
            onDismiss = onDismiss,
            primaryModifier = Modifier.testTag("ui-shell:auth-dialog:primary"),
        ),
    ) {
        AuthFormDialogContent(spacing, state, viewModel, typography, onSubscribe)
    }
}

/**
 * Lays out the body of the dialog-width form top to bottom: input fields, error text, recovery
 * links, success text, a divider, Google sign-in, and a mode-switch footer. Items are 12-step
 * spacing apart.
 */
@Composable
private fun AuthFormDialogContent(
    spacing: SpacingScale,
    state: RegistrationDialogState,
    viewModel: AuthViewModel,
    typography: TangleTypography,
    onSubscribe: (() -> Unit)?,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        // Called without the showPasswordToggle and trailingButton arguments that the compact
        // sheet passes. Leaving the confirm-password field is reported through
        // setConfirmPasswordLeft.
        authInputFields(
            state = state,
            onEmailChange = viewModel::updateEmail,
            onPasswordChange = viewModel::updatePassword,
            onConfirmPasswordChange = viewModel::updateConfirmPassword,
            onConfirmFocusChange = viewModel::setConfirmPasswordLeft,
        )

        // Composed only when state.error is non-null, and shown in the danger colour.
        state.error?.let { message ->
            TangleText(
                text = message,
                color = DesignColors.Text.Status.danger,
                style = typography.uiSmRegular,
            )
        }

        // The forgot-password link shows in sign-in mode, or in register mode when the state asks
        // for it through showForgotPassword.
        if (state.mode == AuthDialogMode.SIGN_IN || state.showForgotPassword) {
            // Asks the view model to send a password reset. It is disabled while a request is
            // loading, as are the other actions in this column.
            TangleButton(
                text = "Forgot password?",
                onClick = viewModel::sendPasswordReset,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Brand,
                size = TangleButtonSize.Small,
                enabled = !state.isLoading,
            )
        }

        state.successMessage?.let { message ->
            TangleText(
                text = message,
                color = DesignColors.Text.Status.success,
                style = typography.uiSmRegular,
            )
        }

        // The magic-link option appears only in sign-in mode. Unlike the forgot-password link,
        // showForgotPassword does not bring it into register mode.
        if (state.mode == AuthDialogMode.SIGN_IN) {
            TangleButton(
                text = "Send me a magic link instead",
                onClick = viewModel::sendMagicLink,
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Brand,
                size = TangleButtonSize.Small,
                enabled = !state.isLoading,
            )
        }

        // Divider
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TangleDesignSystem.strokes.hairline)
                .background(DesignColors.Border.Neutral.subtle),
        )

        GoogleSignInButton(
            onClick = viewModel::startGoogleSignIn,
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        )

        // Footer
        if (AuthMessages.showPasswordHint(state, onSubscribe != null)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.space4),
            ) {
                TangleText(
                    text = "Don't have an account?",
                    color = DesignColors.Text.Neutral.secondary,
                    style = typography.uiSmRegular,
                )
                TangleButton(
                    text = "Become a supporter",
                    onClick = { onSubscribe?.invoke() },
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Brand,
                    size = TangleButtonSize.Small,
                    enabled = !state.isLoading,
                    modifier = Modifier.testTag("ui-shell:auth-dialog:subscribe"),
                )
            }
        } else if (AuthMessages.showEmailHint(state)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacing.space4),
            ) {
                TangleText(
                    text = if (state.mode == AuthDialogMode.SIGN_IN) "Don't have an account?" else "Already have an account?",
                    color = DesignColors.Text.Neutral.secondary,
                    style = typography.uiSmRegular,
                )
                // Both the text and the action point to the opposite mode. From SIGN_IN,
                // onRegisterClicked calls switchMode(REGISTER); from REGISTER, onSignInClicked
                // calls switchMode(SIGN_IN).
                TangleButton(
                    text = if (state.mode == AuthDialogMode.SIGN_IN) "Create account" else "Sign in",
                    onClick = {
                        if (state.mode == AuthDialogMode.SIGN_IN) viewModel.onRegisterClicked() else viewModel.onSignInClicked()
                    },
                    appearance = TangleButtonAppearance.Link,
                    tone = TangleButtonTone.Brand,
                    size = TangleButtonSize.Small,
                    enabled = !state.isLoading,
                )
            }
        }
    }
}

/**
 * Full-width variant with no dialog footer, so the primary button has to be placed inside the
 * body. showPassword is remembered here and persists across recompositions of the content. It
 * starts again as false whenever the sheet re-enters composition.
 */
@Composable
private fun CompactAuthSheet(
    state: RegistrationDialogState,
    viewModel: AuthViewModel,
    title: String,
    buttonLabel: String,
    isFormValid: Boolean,
    onDismiss: () -> Unit,
    onSubscribe: (() -> Unit)?,
) {
    val spacing = TangleDesignSystem.spacing
    val typography = TangleDesignSystem.typography
    val showPassword = remember { mutableStateOf(false) }
    TangleDialog(
        header = TangleDialogHeader(title = title, showDismissControl = true),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("ui-shell:auth-dialog"),
        width = TangleDialogWidth.Full,
        bodyMode = TangleDialogBodyMode.Inset,
    ) {
        // The submit lambda captures this pass's state, so the mode it submits for is the one
        // shown at the moment of composition.
        CompactAuthSheetContent(
            spacing,
            state,
            viewModel,
            typography,
            buttonLabel,
            { viewModel.toggleAuthMode(state) },
            isFormValid,
            onSubscribe,
            showPassword,
        )
    }
}

/**
 * Lays out the compact body in this order: fields with a password visibility toggle, messages,
 * recovery links, inline primary button, an "or" divider, Google sign-in, and the mode-switch
 * footer.
 */
@Composable
private fun CompactAuthSheetContent(
    spacing: SpacingScale,
    state: RegistrationDialogState,
    viewModel: AuthViewModel,
    typography: TangleTypography,
    buttonLabel: String,
    onSubmit: () -> Unit,
    isFormValid: Boolean,
    onSubscribe: (() -> Unit)?,
    showPassword: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space12),
        horizontalAlignment = Alignment.Start,
    ) {
        authInputFields(
            state = state,
            onEmailChange = viewModel::updateEmail,
            onPasswordChange = viewModel::updatePassword,
            onConfirmPasswordChange = viewModel::updateConfirmPassword,
            onConfirmFocusChange = viewModel::setConfirmPasswordLeft,
            showPasswordToggle = !showPassword.value,
            trailingButton = TangleButtonConfig(
                if (showPassword.value) "Hide" else "Show",
                { showPassword.value = !showPassword.value },
                null,
            ),
        )

        state.error?.let { message ->
            TangleText(
                text = message,
                color = DesignColors.Text.Status.danger,
                style = typography.uiSmRegular,
            )
        }

        state.successMessage?.let { message ->
            TangleText(
                text = message,
                color = DesignColors.Text.Status.success,
                style = typography.uiSmRegular,
            )
        }

        // Both links share one row. In register mode without showForgotPassword the row stays
        // empty but is still laid out.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(spacing.space16),
        ) {
            if (state.mode == AuthDialogMode.SIGN_IN || state.showForgotPassword) {
                CompactAuthLink(
                    text = "Forgot password?",
                    enabled = !state.isLoading,
                    onClick = viewModel::sendPasswordReset,
                )
            }

            if (state.mode == AuthDialogMode.SIGN_IN) {
                CompactAuthLink(
                    text = "Send me a magic link instead",
                    enabled = !state.isLoading,
                    onClick = viewModel::sendMagicLink,
                )
            }
        }

        // Enabled only by the isFormValid value computed in AuthFormDialog. In the billing-gated
        // path, that means it is enabled whenever no request is loading, whatever the fields
        // contain.
        TangleButton(
            text = buttonLabel,
            onClick = onSubmit,
            appearance = TangleButtonAppearance.Filled,
            tone = TangleButtonTone.Brand,
            size = TangleButtonSize.Medium,
            enabled = isFormValid,
            loading = state.isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("ui-shell:auth-dialog:primary"),
        )

        // The two hairline boxes share weight 1f, so they split the width left over after the "or"
        // label equally.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.space12),
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(TangleDesignSystem.strokes.hairline)
                    .background(DesignColors.Border.Neutral.subtle),
            )
            TangleText(
                text = "or",
                color = DesignColors.Text.Neutral.tertiary,
                style = typography.uiXsRegular,
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(TangleDesignSystem.strokes.hairline)
                    .background(DesignColors.Border.Neutral.subtle),
            )
        }

        // heightIn keeps the button at least 48 dp tall. The compact links and switch rows use the
        // same minimum.
        GoogleSignInButton(
            onClick = viewModel::startGoogleSignIn,
            enabled = !state.isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        )

        // Uses the same priority as the dialog-width footer, but routes through
        // onCreateAccountClicked and onSignInLinkClicked, which make the same switchMode calls.
        if (AuthMessages.showPasswordHint(state, onSubscribe != null)) {
            CompactAuthSwitch(
                questionText = "Don't have an account?",
                actionLabel = "Become a supporter",
                enabled = !state.isLoading,
                onClick = { onSubscribe?.invoke() },
                modifier = Modifier.testTag("ui-shell:auth-dialog:subscribe"),
            )
        } else if (AuthMessages.showEmailHint(state)) {
            if (state.mode == AuthDialogMode.SIGN_IN) {
                CompactAuthSwitch(
                    questionText = "Don't have an account?",
                    actionLabel = "Create account",
                    enabled = !state.isLoading,
                    onClick = viewModel::onCreateAccountClicked,
                )
            } else {
                CompactAuthSwitch(
                    questionText = "Already have an account?",
                    actionLabel = "Sign in",
                    enabled = !state.isLoading,
                    onClick = viewModel::onSignInLinkClicked,
                )
            }
        }
    }
}

/**
 * Shows a question followed by a link button. The modifier parameter is applied to the button, not
 * the row, so a test tag passed in lands on the clickable element. The row always gets its own 48
 * dp minimum height.
 */
@Composable
private fun CompactAuthSwitch(
    questionText: String,
    actionLabel: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        TangleText(
            text = questionText,
            color = DesignColors.Text.Neutral.secondary,
            style = TangleDesignSystem.typography.uiSmRegular,
        )
        TangleButton(
            text = actionLabel,
            onClick = onClick,
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Brand,
            size = TangleButtonSize.Small,
            enabled = enabled,
            modifier = modifier,
        )
    }
}

/**
 * A small brand-toned link button used for the compact recovery actions, kept at least 48 dp tall.
 */
@Composable
private fun CompactAuthLink(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TangleButton(
        text = text,
        onClick = onClick,
        appearance = TangleButtonAppearance.Link,
        tone = TangleButtonTone.Brand,
        size = TangleButtonSize.Small,
        enabled = enabled,
        modifier = Modifier.heightIn(min = 48.dp),
    )
}

/**
 * Public dialog shown while an email confirmation is pending. The footer primary calls onResend
 * and is disabled and shows loading while isLoading is true. Both the Close label and the dialog's
 * own dismiss go to onDismiss.
 */
@Composable
fun AwaitingConfirmationDialog(
    email: String,
    successMessage: String?,
    errorMessage: String?,
    isLoading: Boolean,
    onResend: () -> Unit,
    onDismiss: () -> Unit,
) {
    TangleDialog(
        header = TangleDialogHeader(
            title = "Check your email",
        ),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("ui-shell:auth-dialog"),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = "Resend email",
            onPrimary = onResend,
            primaryEnabled = !isLoading,
            primaryLoading = isLoading,
            dismissLabel = "Close",
            onDismiss = onDismiss,
        ),
    ) {
        AwaitingConfirmationContent(TangleDesignSystem.spacing, email, successMessage, TangleDesignSystem.typography, errorMessage)
    }
}

/**
 * Shows the confirmation text for the address, then any success and error messages, spaced 24
 * steps apart.
 */
@Composable
private fun AwaitingConfirmationContent(
    spacing: SpacingScale,
    email: String,
    successMessage: String?,
    typography: TangleTypography,
    errorMessage: String?,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        accountConfirmationMessage(email)

        // Both status texts are polite live regions, so accessibility services announce them when
        // they appear or change without interrupting current speech.
        successMessage?.let { message ->
            TangleText(
                text = message,
                color = DesignColors.Text.Status.success,
                style = typography.uiSmRegular,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        errorMessage?.let { message ->
            TangleText(
                text = message,
                color = DesignColors.Text.Status.danger,
                style = typography.uiSmRegular,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}

/**
 * Each LaunchedEffect restarts only when one of its keys changes, and runs its callback only if
 * the flag is then true. A callback therefore fires once per false-to-true change, or on first
 * composition if the flag is already true. It does not fire again on later recompositions while
 * the flag stays true.
 */
@Composable
fun RegistrationOutcomeEffects(
    state: RegistrationDialogState,
    viewModel: AuthViewModel,
    onDismiss: () -> Unit,
    onAwaitingDismiss: (() -> Unit)?,
    onAlreadySubscribed: ((String) -> Unit)?,
    onRegistered: (() -> Unit)?,
    onDone: (() -> Unit)?,
) {
    LaunchedEffect(state.membershipNeeded) {
        if (state.membershipNeeded) {
            // The caller's onDone takes precedence; without it, the view model's onNotSupporter
            // handles the case instead.
            if (onDone != null) onDone() else viewModel.onNotSupporter()
        }
    }

    // Mode is a key too, so switching mode while loginSucceeded stays true runs the check again.
    // Sign-in with onRegistered supplied calls onRegistered; register mode, or a missing
    // onRegistered, calls onDismiss.
    LaunchedEffect(state.loginSucceeded, state.mode) {
        if (state.loginSucceeded) {
            if (state.mode == AuthDialogMode.SIGN_IN && onRegistered != null) onRegistered() else onDismiss()
        }
    }

    LaunchedEffect(state.alreadySubscribed) {
        if (state.alreadySubscribed) {
            // Sends state.error as the message, or BillingDates.defaultErrorMessage() when error
            // is null. Nothing happens if onAlreadySubscribed is null.
            onAlreadySubscribed?.invoke(state.error ?: BillingDates.defaultErrorMessage())
        }
    }

    // The callback itself is a key. If a caller passes a new lambda instance on each composition,
    // this effect restarts and calls it again for as long as awaitingConfirmation stays true.
    LaunchedEffect(state.awaitingConfirmation, onAwaitingDismiss) {
        if (state.awaitingConfirmation && onAwaitingDismiss != null) {
            onAwaitingDismiss()
        }
    }
}

/**
 * Used by the dialog-width footer link to move to register mode.
 */
private fun AuthViewModel.onRegisterClicked() {
    switchMode(AuthDialogMode.REGISTER)
}

/**
 * Used by the dialog-width footer link to move to sign-in mode.
 */
private fun AuthViewModel.onSignInClicked() {
    switchMode(AuthDialogMode.SIGN_IN)
}

/**
 * Used by the compact sheet's "Create account" link. It makes the same switchMode(REGISTER) call
 * as onRegisterClicked.
 */
private fun AuthViewModel.onCreateAccountClicked() {
    switchMode(AuthDialogMode.REGISTER)
}

/**
 * Used by the compact sheet's "Sign in" link. It makes the same switchMode(SIGN_IN) call as
 * onSignInClicked.
 */
private fun AuthViewModel.onSignInLinkClicked() {
    switchMode(AuthDialogMode.SIGN_IN)
}

/**
 * Submits for the current mode instead of changing it. Because the when is used as an expression
 * with no else, adding a mode to AuthDialogMode will not compile until it gets a branch here.
 */
private fun AuthViewModel.toggleAuthMode(state: RegistrationDialogState) =
    when (state.mode) {
        AuthDialogMode.SIGN_IN -> submitLogin()
        AuthDialogMode.REGISTER -> submitRegistration()
    }
