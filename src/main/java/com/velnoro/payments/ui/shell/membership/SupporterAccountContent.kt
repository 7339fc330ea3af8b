/*
 * Two stateless Compose screens for supporter membership sign-up: one draws the sign-in or
 * create-account form from a RegistrationDialogState and a submitting flag, and the other draws
 * the "check your email" step shown after registration. Neither screen keeps state of its own.
 * Every user action leaves through a callback, and every flag or message arrives as a parameter,
 * so the caller owns the flow and chooses which screen to show. Optional link, retry and login
 * buttons appear only when their callback is non-null.
 */
package com.velnoro.payments.ui.shell.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.velnoro.app.ui.auth.AuthDialogMode
import com.velnoro.app.ui.auth.RegistrationDialogState
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.shell.auth.AuthOrDivider
import com.velnoro.p3.ui.shell.auth.accountConfirmationMessage
import com.velnoro.p3.ui.shell.auth.authInputFields
import com.velnoro.p3.ui.shell.auth.googleLogo

/**
 * Renders the account form. The headline depends only on state.mode, and the subtitle depends on
 * mode and hasSupporterCode together. For example, SIGN_IN with a code gives "Sign in to redeem
 * your supporter code.", and any other mode with a code gives the activation text. Without a code,
 * every mode falls through to the generic create-account text.
 */
@Composable
public fun SupporterAccountContent(
    state: RegistrationDialogState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onGoogleClick: () -> Unit,
    isSubmitting: Boolean,
    modifier: Modifier = Modifier,
    onConfirmFocusChanged: (Boolean) -> Unit = {},
    onLoginClick: (() -> Unit)? = null,
    onCreateAccountClick: (() -> Unit)? = null,
    hasSupporterCode: Boolean = false,
) {
    // Both flags use the same rule, so Google sign-in and the input fields lock together while the
    // dialog state is loading or a submit is in flight.
    val isGoogleEnabled = !state.isLoading && !isSubmitting
    val isFormEnabled = !state.isLoading && !isSubmitting

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = if (state.mode == AuthDialogMode.SIGN_IN) "Sign in to Tangle" else "Create account",
                style = TangleDesignSystem.typography.headline,
                modifier = Modifier.semantics { heading() },
            )
            TangleText(
                text = when {
                    // This branch must come before the plain hasSupporterCode check; otherwise a
                    // sign-in with a code would show the create-account activation text.
                    state.mode == AuthDialogMode.SIGN_IN && hasSupporterCode ->
                        "Sign in to redeem your supporter code."
                    hasSupporterCode ->
                        "Create an account to activate your card’s supporter access."
                    else -> "Create an account to manage your support and access your perks."
                },
                style = TangleDesignSystem.typography.body,
                color = DesignColors.Dark.Secondary.tone4,
            )
        }

        // isLoading follows isSubmitting only, so the spinner shows on this button during any
        // submit.
        TangleButton(
            text = "Continue with Google",
            onClick = onGoogleClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = isGoogleEnabled,
            loading = isSubmitting,
            leadingIcon = googleLogo,
            showLeadingIcon = true,
            trailingIcon = null,
            size = TangleButtonSize.Medium,
            appearance = TangleButtonAppearance.Filled,
            tone = TangleButtonTone.Neutral,
        )
        AuthOrDivider()
        // The enabled flag goes to the shared field group, so editing is blocked during loading
        // and submitting; the confirm-field focus callback passes through unchanged.
        authInputFields(
            state = state,
            onEmailChange = onEmailChange,
            onPasswordChange = onPasswordChange,
            onConfirmPasswordChange = onConfirmPasswordChange,
            onConfirmFocusChange = onConfirmFocusChanged,
            enabled = isFormEnabled,
        )

        // The link buttons check only state.isLoading and not isSubmitting, so they stay tappable
        // while a submit is running.
        if (onLoginClick != null) {
            TangleButton(
                text = "Already have an account? Log in",
                onClick = onLoginClick,
                appearance = TangleButtonAppearance.Link,
                leadingIcon = null,
                trailingIcon = null,
                enabled = !state.isLoading,
            )
        }

        // This is independent of the login link, so both links appear if the caller passes both
        // callbacks.
        if (onCreateAccountClick != null) {
            TangleButton(
                text = "Create account",
                onClick = onCreateAccountClick,
                appearance = TangleButtonAppearance.Link,
                leadingIcon = null,
                trailingIcon = null,
                enabled = !state.isLoading,
            )
        }

        // The polite live region makes screen readers announce the error when it appears, without
        // cutting off the current speech.
        if (state.error != null) {
            TangleText(
                text = state.error,
                color = DesignColors.DarkTertiary.instance.tone3,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}

/**
 * Renders the confirmation step for the given email. isResending, showResent and errorMessage are
 * all caller-owned, so the caller must clear or set them as each resend request starts and
 * finishes.
 */
@Composable
public fun SupporterEmailConfirmationContent(
    email: String,
    isResending: Boolean,
    showResent: Boolean,
    errorMessage: String?,
    onResendClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLoginClick: (() -> Unit)? = null,
    onRetryClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space24),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8),
            horizontalAlignment = Alignment.Start,
        ) {
            TangleText(
                text = "Check your email",
                style = TangleDesignSystem.typography.headline,
                modifier = Modifier.semantics { heading() },
            )
            accountConfirmationMessage(
                email = email,
                color = DesignColors.DarkPrimary.instance.tone4,
            )
        }

        // While isResending is true the button is disabled and shows a spinner, which stops a
        // second resend from starting during one in flight.
        TangleButton(
            text = "Resend email",
            onClick = onResendClick,
            enabled = !isResending,
            loading = isResending,
            leadingIcon = null,
            trailingIcon = null,
            size = TangleButtonSize.Small,
            appearance = TangleButtonAppearance.Tonal,
            tone = TangleButtonTone.Neutral,
        )

        // The error and the resent notice are checked separately, so both show at once if the
        // caller sets both.
        if (errorMessage != null) {
            TangleText(
                text = errorMessage,
                style = TangleDesignSystem.typography.caption,
                color = DesignColors.DarkTertiary.instance.tone3,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        if (showResent) {
            TangleText(
                text = "Confirmation email resent.",
                color = DesignColors.DarkPrimary.instance.tone4,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        // Retry is disabled during a resend, so the two requests do not overlap.
        if (onRetryClick != null) {
            TangleButton(
                text = "Retry redemption",
                onClick = onRetryClick,
                appearance = TangleButtonAppearance.Tonal,
                leadingIcon = null,
                trailingIcon = null,
                enabled = !isResending,
            )
        }

        // Unlike the other buttons here, Log in has no enabled condition and stays active even
        // while a resend is running.
        if (onLoginClick != null) {
            TangleButton(
                text = "Log in",
                onClick = onLoginClick,
                appearance = TangleButtonAppearance.Tonal,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}
