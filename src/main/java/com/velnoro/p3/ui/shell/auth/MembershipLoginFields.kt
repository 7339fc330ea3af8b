package com.velnoro.p3.ui.shell.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.app.ui.auth.AuthDialogMode
import com.velnoro.app.ui.auth.AuthMessages
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.auth.LoginEmailStep
import com.velnoro.app.ui.auth.RegistrationDialogState
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonConfig
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth
import com.velnoro.p3.ui.designsystem.components.TangleInputText
import com.velnoro.p3.ui.designsystem.components.TangleKeyboardOptions
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Google's mark on the sign-in buttons: a plain placeholder circle. */
val googleLogo: ImageVector = ImageVector.Builder("GoogleLogo", 24.dp, 24.dp, 24f, 24f).apply {
    path(fill = SolidColor(Color(0xFF4285F4))) {
        moveTo(12f, 2f)
        arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 22f)
        arcTo(10f, 10f, 0f, isMoreThanHalf = true, isPositiveArc = true, 12f, 2f)
        close()
    }
}.build()

/** "Continue with Google". */
@Composable
fun GoogleSignInButton(onClick: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    TangleButton(
        label = "Continue with Google",
        onClick = onClick,
        enabled = enabled,
        appearance = TangleButtonAppearance.Tonal,
        tone = TangleButtonTone.Neutral,
        size = TangleButtonSize.Medium,
        leadingIcon = googleLogo,
        trailingIcon = null,
        showLeadingIcon = true,
        modifier = modifier.testTag("ui-shell:auth-dialog:google-sign-in"),
    )
}

/** Two hairlines with "or" between them, between the Google button and the email form. */
@Composable
fun AuthOrDivider(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
    ) {
        val line = Modifier.weight(1f).height(TangleDesignSystem.strokes.hairline).background(DesignColors.Border.Neutral.subtle)
        Box(line)
        TangleText(text = "or", color = DesignColors.Text.Neutral.tertiary, style = TangleDesignSystem.typography.uiXsRegular)
        Box(line)
    }
}

/** The membership flow's sign-in: the form, and the reset or sign-in link step over it. */
@Composable
fun MembershipLoginDialog(
    state: RegistrationDialogState,
    viewModel: AuthViewModel,
    onDismiss: () -> Unit,
    onSubscribe: (() -> Unit)?,
) {
    var showPassword by remember { mutableStateOf(false) }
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
    TangleDialog(
        header = TangleDialogHeader(title = AuthMessages.dialogTitle(state), showDismissControl = true),
        onDismiss = onDismiss,
        modifier = Modifier.testTag("ui-shell:auth-dialog"),
        width = TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
    ) {
        MembershipLoginFields(
            viewModel = state,
            actions = actions,
            onDismiss = onDismiss,
            showDismissButton = false,
            showPassword = showPassword,
            onVisibilityChange = { showPassword = it },
            showSignUpLink = AuthMessages.showEmailHint(state),
            onSignUp = { viewModel.switchMode(AuthDialogMode.REGISTER) },
            onSubscribe = onSubscribe?.takeIf { AuthMessages.showPasswordHint(state, true) },
        )
    }
    if (state.emailStep != LoginEmailStep.LOGIN) {
        LoginEmailDialog(state = state, actions = actions, onBackToLogin = viewModel::backToLogin, isNarrowWindow = false, onSendAgain = viewModel::sendAgain)
    }
}

/**
 * The sign-in form: Google, the email and password, the links to a password reset or an emailed
 * sign-in link, Sign in, and (where the caller offers them) Cancel, the sign-up link and the
 * supporter offer. [viewModel] is the form's state.
 */
@Composable
fun MembershipLoginFields(
    viewModel: RegistrationDialogState,
    actions: MembershipLoginActions,
    onDismiss: (() -> Unit)?,
    showDismissButton: Boolean,
    showPassword: Boolean,
    onVisibilityChange: (Boolean) -> Unit,
    showSignUpLink: Boolean,
    onSignUp: (() -> Unit)? = null,
    onSubscribe: (() -> Unit)? = null,
) {
    val state = viewModel
    val typography = TangleDesignSystem.typography
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        GoogleSignInButton(onClick = actions.onGoogleSignIn, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth())
        AuthOrDivider()
        authInputFields(
            state = state,
            onEmailChange = actions.onEmailChanged,
            onPasswordChange = actions.onPasswordChanged,
            onConfirmPasswordChange = {},
            onConfirmFocusChange = {},
            showPasswordToggle = !showPassword,
            trailingButton = TangleButtonConfig(if (showPassword) "Hide" else "Show", { onVisibilityChange(!showPassword) }, null),
            enabled = !state.isLoading,
        )
        (state.credentialsError ?: state.error)?.let {
            TangleText(text = it, color = DesignColors.Text.Status.danger, style = typography.uiSmRegular, modifier = Modifier.testTag("ui-shell:auth-dialog:error"))
        }
        state.successMessage?.let { TangleText(text = it, color = DesignColors.Text.Status.success, style = typography.uiSmRegular) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space16)) {
            TangleButton(label = "Forgot password?", onClick = actions.onForgotPassword, appearance = TangleButtonAppearance.Link, leadingIcon = null, trailingIcon = null, enabled = !state.isLoading)
            TangleButton(label = "Email me a sign-in link", onClick = actions.onRequestMagicLink, appearance = TangleButtonAppearance.Link, leadingIcon = null, trailingIcon = null, enabled = !state.isLoading)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small)) {
            if (showDismissButton && onDismiss != null) {
                TangleButton(label = "Cancel", onClick = onDismiss, appearance = TangleButtonAppearance.Tonal, tone = TangleButtonTone.Neutral, size = TangleButtonSize.Medium, leadingIcon = null, trailingIcon = null)
            }
            TangleButton(
                label = "Sign in",
                leadingIcon = null,
                trailingIcon = null,
                onClick = actions.onLogin,
                loading = state.isLoading && !state.googleLoading,
                enabled = !state.isLoading,
                size = TangleButtonSize.Medium,
                modifier = Modifier.testTag("ui-shell:auth-dialog:primary"),
            )
        }
        val signUp = onSignUp?.takeIf { showSignUpLink } ?: onSubscribe
        if (signUp != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small)) {
                TangleText("Don't have an account?", color = DesignColors.Text.Neutral.secondary, style = typography.uiSmRegular)
                TangleButton(
                    leadingIcon = null,
                    trailingIcon = null,
                    label = if (signUp === onSubscribe) "Become a supporter" else "Create account",
                    onClick = signUp,
                    appearance = TangleButtonAppearance.Link,
                    enabled = !state.isLoading,
                    modifier = Modifier.testTag("ui-shell:auth-dialog:sign-up"),
                )
            }
        }
    }
}

/** The reset-password or sign-in-link step: the email it goes to, then Send; Back returns to the form. */
@Composable
fun LoginEmailDialog(
    state: RegistrationDialogState,
    actions: MembershipLoginActions,
    onBackToLogin: () -> Unit,
    isNarrowWindow: Boolean,
    onSendAgain: () -> Unit = actions.onSendEmailLink,
) {
    val magicLink = state.emailStep == LoginEmailStep.MAGIC_LINK
    val sent = if (magicLink) state.magicLinkSent else state.forgotPasswordSent
    TangleDialog(
        header = TangleDialogHeader(title = if (magicLink) "Email me a sign-in link" else "Reset your password"),
        onDismiss = onBackToLogin,
        modifier = Modifier.testTag("ui-shell:auth-dialog:email-step"),
        width = if (isNarrowWindow) TangleDialogWidth.Full else TangleDialogWidth.Compact,
        bodyMode = TangleDialogBodyMode.Inset,
        footer = TangleDialogFooter(
            primaryLabel = if (sent) "Send again" else "Send",
            onPrimary = if (sent) onSendAgain else actions.onSendEmailLink,
            primaryEnabled = !state.isLoading,
            primaryLoading = state.isLoading,
            backLabel = "Back",
            onBack = onBackToLogin,
        ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.medium)) {
            TangleInputText(
                value = state.email,
                onValueChange = actions.onEmailChanged,
                onClear = { actions.onEmailChanged("") },
                label = "Email",
                placeholder = "you@email.com",
                isError = state.emailError != null,
                supportingText = state.emailError,
                enabled = !state.isLoading,
                keyboardOptions = TangleKeyboardOptions.emailOptions,
            )
            state.error?.let { TangleText(text = it, color = DesignColors.Text.Status.danger, style = TangleDesignSystem.typography.uiSmRegular) }
            if (sent) {
                val text = if (magicLink) "Open the link in the email to sign in here." else "Open the link in the email to choose a new password."
                TangleText(text = text, color = DesignColors.Text.Status.success, style = TangleDesignSystem.typography.uiSmRegular)
            }
        }
    }
}
