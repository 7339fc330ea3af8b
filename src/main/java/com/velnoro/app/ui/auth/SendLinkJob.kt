package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.AccountService.AccountState
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

internal class SendLinkJob(
    private val dialogState: RegistrationDialogState,
    private val viewModel: AuthViewModel,
    private val email: String,
    private val requestId: Int,
) {
    @OptIn(ExperimentalUuidApi::class)
    suspend fun invoke() {
        // A fresh grant id per attempt; it is remembered only after a magic-link send succeeds.
        val grantId = Uuid.random().toHexString()
        // The step at launch decides the request kind, so switching steps mid-flight does not
        // change which result is reported.
        val isMagicLink = dialogState.loginEmailStep == LoginEmailStep.MAGIC_LINK
        val result = if (isMagicLink) {
            viewModel.accountService.sendMagicLink(email, grantId, viewModel.isMembershipFlowEnabled)
        } else {
            viewModel.accountService.sendPasswordReset(email)
        }
        // A newer request superseded this one; drop the stale result.
        if (requestId != viewModel.activeRequestId) return

        // Every branch clears isSendingEmailRequest, so the spinner always stops once the current
        // request finishes.
        when (result) {
            is AccountState.LoginSuccess -> {
                viewModel.mutableState.value = viewModel.mutableState.value.copy(
                    emailRequestSent = true,
                    isSendingEmailRequest = false,
                    magicLinkSent = isMagicLink,
                    passwordResetSent = !isMagicLink,
                )
                // Stored after the state update, and only for magic links; password resets carry
                // no grant.
                if (isMagicLink) viewModel.rememberMagicLinkGrant(grantId)
            }
            else -> {
                // An invalid email is shown as a field error, not a dialog error, so authError
                // stays null for it.
                val isInvalidEmail = result is AccountState.Failure && result.reason == "invalid_email"
                viewModel.mutableState.value = viewModel.mutableState.value.copy(
                    loginEmailError = if (isInvalidEmail) "Enter a valid email address." else null,
                    isSendingEmailRequest = false,
                    authError = when {
                        isInvalidEmail -> null
                        // Order matters: rate limiting and network errors win over the generic
                        // per-kind message.
                        result is AccountState.Failure && result.statusCode == 429 -> "Too many requests. Try again later."
                        result is AccountState.NetworkError -> "Couldn't connect. Check your internet connection and try again."
                        isMagicLink -> "Couldn't send the login link. Try again."
                        else -> "Couldn't send the password reset link. Try again."
                    },
                )
            }
        }
    }
}
