/*
 * Sends either a magic link or a password-reset email, chosen by the dialog's email step, then
 * writes the outcome into the view model's state. A result that arrives after requestGeneration
 * has moved on is discarded, so only the newest request updates the dialog. When a magic link is
 * sent, polling starts with the same grant id that went out with the request.
 */
package com.velnoro.app.ui.auth

import com.velnoro.p3.platform.auth.AuthClient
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
        // A new random grant id per attempt ties this link request to the poll that follows it.
        val grantId = Uuid.random().toHexString()
        val isMagicLink = dialogState.emailStep == LoginEmailStep.MAGIC_LINK
        val result = if (isMagicLink) {
            viewModel.accountService.requestMagicLink(email, grantId, viewModel.isSignedIn)
        } else {
            viewModel.accountService.requestPasswordReset(email)
        }
        // A newer request superseded this one; drop the stale result.
        if (requestId != viewModel.requestGeneration) return

        when (result) {
            is AuthClient.Result.Success -> {
                viewModel.mutableState.value = viewModel.mutableState.value.copy(
                    emailRequestSent = true,
                    isLoading = false,
                    magicLinkSent = isMagicLink,
                    forgotPasswordSent = !isMagicLink,
                )
                if (isMagicLink) viewModel.pollMagicLink(grantId)
            }
            else -> {
                // An invalid_email failure is shown as a field error rather than as the general
                // error.
                val isInvalidEmail = result is AuthClient.Result.Failure && result.code == "invalid_email"
                viewModel.mutableState.value = viewModel.mutableState.value.copy(
                    emailError = if (isInvalidEmail) "Enter a valid email address." else null,
                    isLoading = false,
                    error = when {
                        isInvalidEmail -> null
                        result is AuthClient.Result.Failure && result.status == 429 -> "Too many requests. Try again later."
                        result is AuthClient.Result.NetworkError -> "Couldn't connect. Check your internet connection and try again."
                        isMagicLink -> "Couldn't send the login link. Try again."
                        else -> "Couldn't send the password reset link. Try again."
                    },
                )
            }
        }
    }
}
