/*
 * Retries an email-link send for a request id fixed at construction.
 */
package com.velnoro.app.ui.auth

import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class EmailRetryBlock(
    private val viewModel: AuthViewModel,
    private val requestId: Int,
) {
    suspend fun invoke(email: String) {
        // Without Job, withContext takes the scope's dispatcher but keeps the caller's job as
        // parent.
        withContext(viewModel.scope.coroutineContext.minusKey(Job)) {
            viewModel.sendLinkNow(requestId, email)
        }
    }
}
