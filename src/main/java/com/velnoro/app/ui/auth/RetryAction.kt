/*
 * Repeats sendLink for the email and request id captured at construction.
 */
package com.velnoro.app.ui.auth

internal class RetryAction(
    private val viewModel: AuthViewModel,
    private val requestId: Int,
    private val email: String,
) {
    suspend fun invoke() {
        viewModel.sendLink(requestId, email)
    }
}
