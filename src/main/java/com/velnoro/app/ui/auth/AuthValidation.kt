/*
 * Checks the login/register dialog state: email format, whether the form may be submitted,
 * per-field error messages and how login failures are shown. isFormValid gates submission as the
 * user types, and getConfirmPasswordError holds back a mismatch while the confirmation could still
 * grow into the password. withValidationErrors fills in every field error at once and sets
 * confirmPasswordLeft, so later live checks report partial confirmations as mismatches.
 */
package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.AuthClient
import com.velnoro.p3.platform.auth.PasswordStrengthScorer

private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

fun String.isValidEmail(): Boolean {
    val trimmed = trim()
    return trimmed.length in 3 until 255 && EMAIL_REGEX.matches(trimmed)
}

fun RegistrationDialogState.isFormValid(): Boolean {
    if (isLoading) {
        return false
    }
    return when (mode) {
        // && binds tighter than ||, so when membershipFlowEnabled is set, sign-in counts as valid
        // even with blank fields.
        AuthDialogMode.SIGN_IN -> membershipFlowEnabled || email.isNotBlank() && password.isNotEmpty()
        AuthDialogMode.REGISTER -> email.isValidEmail() &&
            passwordScore != PasswordStrengthScorer.Score.WEAK &&
            confirmPassword == password
    }
}

fun RegistrationDialogState.getConfirmPasswordError(): String? {
    if (mode != AuthDialogMode.REGISTER) {
        return null
    }
    val confirm = confirmPassword
    // For example, with password "secret" and confirmation "sec", no error is shown until the
    // field has been left.
    if (confirm.isNotEmpty() && confirm != password) {
        // While the confirmation is still a prefix of the password and the field hasn't been left, no error yet
        return if (!confirmPasswordLeft && password.startsWith(confirm)) null else "Passwords don't match"
    }
    return null
}

fun getEmailError(email: String): String? {
    return if (email.isBlank()) {
        "Enter your email address."
    } else if (!email.isValidEmail()) {
        "Enter a valid email address."
    } else {
        null
    }
}

fun getLoginErrorMessage(failure: AuthClient.Result.Failure): String? {
    // The invalid_credentials code returns null, so no message comes from here; otherwise a 429
    // status gets its own message.
    return if (failure.code == "invalid_credentials") {
        null
    } else if (failure.status == 429) {
        "Too many login attempts. Try again later."
    } else {
        "Couldn't log in. Try again."
    }
}

fun RegistrationDialogState.withValidationErrors(): RegistrationDialogState {
    // Sets error to null and confirmPasswordLeft to true in either mode.
    return copy(
        emailError = getEmailError(email),
        passwordError = if (password.isEmpty()) {
            "Enter your password."
        } else if (passwordScore == PasswordStrengthScorer.Score.WEAK) {
            "Password is too weak."
        } else {
            null
        },
        confirmPasswordError = if (confirmPassword.isEmpty()) {
            "Confirm your password."
        } else if (password != confirmPassword) {
            "Passwords don't match"
        } else {
            null
        },
        confirmPasswordLeft = true,
        error = null,
    )
}
