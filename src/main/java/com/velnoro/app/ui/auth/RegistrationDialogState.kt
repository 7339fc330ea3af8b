package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.PasswordStrengthScorer

/**
 * UI state for the Login / Register dialog.
 */
data class RegistrationDialogState(
    val membershipFlowEnabled: Boolean = false,
    val emailStep: LoginEmailStep = LoginEmailStep.LOGIN,
    val emailError: String? = null,
    val passwordError: String? = null,
    val confirmPasswordError: String? = null,
    val credentialsError: String? = null,
    val emailRequestSent: Boolean = false,
    val googleLoading: Boolean = false,
    val mode: AuthDialogMode = AuthDialogMode.SIGN_IN,
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val confirmPasswordLeft: Boolean = false,
    val passwordScore: PasswordStrengthScorer.Score = PasswordStrengthScorer.Score.WEAK,
    val isLoading: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val awaitingConfirmation: Boolean = false,
    val awaitingConfirmationEmail: String? = null,
    val magicLinkSent: Boolean = false,
    val forgotPasswordSent: Boolean = false,
    val showForgotPassword: Boolean = false,
    val loginSucceeded: Boolean = false,
    val membershipNeeded: Boolean = false,
    val loginOnly: Boolean = false,
    val grantToken: String? = null,
    val paidSignUp: Boolean = false,
    val alreadySubscribed: Boolean = false,
    val checkingConfirmation: Boolean = false,
)

/** The dialog's state as AuthViewModel and the settings name it. */
typealias AuthDialogState = RegistrationDialogState

/** The same state as the settings' account page reads it (its isLoading). */
typealias AuthScreenState = RegistrationDialogState
