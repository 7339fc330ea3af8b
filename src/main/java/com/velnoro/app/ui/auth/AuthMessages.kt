package com.velnoro.app.ui.auth

import com.velnoro.p3.api.billing.BillingDates
import com.velnoro.p3.platform.auth.EmailConfirmationCoordinator.ConfirmNowResult
import com.velnoro.p3.platform.auth.GoogleAuthenticationError
import io.ktor.http.parseQueryString

// ── User-facing copy and small helpers for the auth dialog ────────

/** The dialog's titles, labels and hints, by its state. */
object AuthMessages {
    fun dialogTitle(dialogState: RegistrationDialogState): String = when {
        // A non-blank grant token outranks the flow mode, so finishing registration shows even during
        // sign-in.
        !dialogState.grantToken.isNullOrBlank() -> "Finish registration"
        dialogState.mode == AuthDialogMode.SIGN_IN -> "Sign in to Tangle"
        else -> "Create account"
    }

    fun buttonLabel(dialogState: RegistrationDialogState): String = when {
        !dialogState.grantToken.isNullOrBlank() -> "Finish registration"
        dialogState.mode == AuthDialogMode.SIGN_IN -> "Sign in"
        else -> "Create account"
    }

    /**
     * Hidden in magic-link-only mode and while finishing a registration from a grant token.
     */
    fun showEmailHint(dialogState: RegistrationDialogState): Boolean =
        !dialogState.loginOnly && dialogState.grantToken.isNullOrBlank()

    /**
     * The supporter offer in place of Create account: only where the caller offers it, in
     * magic-link-only sign-in, without a grant token.
     */
    fun showPasswordHint(dialogState: RegistrationDialogState, offersSupport: Boolean): Boolean =
        offersSupport && dialogState.loginOnly && dialogState.grantToken.isNullOrBlank() && dialogState.mode == AuthDialogMode.SIGN_IN

    /** Message for a confirm-now result; null when it needs no message (confirmed/not-needed). */
    fun confirmNowMessage(
        result: ConfirmNowResult,
    ): String? = when (result) {
        ConfirmNowResult.NOT_CONFIRMED -> "Your email isn't confirmed yet. Click the link in the email, then try again."
        ConfirmNowResult.CHECK_FAILED -> "Couldn't check right now. Try again in a minute."
        ConfirmNowResult.CONFIRMED, ConfirmNowResult.NOT_NEEDED -> null
    }
}

/**
 * Billing codes take priority; any other reason maps to a generic Google message unless it yields
 * the not-entitled text.
 */
internal fun googleAuthErrorMessage(reason: String): String =
    billingErrorMessage(reason, null)
        ?: GoogleAuthenticationError.message(reason, reason).let { message ->
            if (message == "We couldn't find your account. Did you subscribe already?") {
                message
            } else {
                "Couldn't continue with Google. Try again."
            }
        }

/** Friendly copy for the billing-entitlement error codes; null for any other code. */
internal fun billingErrorMessage(reason: String?, interval: String?): String? = when (reason) {
    "already_subscribed" -> BillingDates.alreadySubscribedMessage(interval)
    "not_entitled" -> "We couldn't find your account. Did you subscribe already?"
    else -> null
}

/**
 * Repeated keys keep the first value, and a key without values maps to an empty string; for
 * example "a=1&a=2&b" gives a=1, b="".
 */
internal fun String.parseQueryParams(): Map<String, String> =
    parseQueryString(this).entries().associate { (key, values) -> key to (values.firstOrNull() ?: "") }
