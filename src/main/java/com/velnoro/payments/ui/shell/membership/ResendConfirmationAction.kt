package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.ui.auth.AuthViewModel

/**
 * Adapts resendConfirmation() to a no-argument callback.
 */
private class ResendConfirmationAction(
    private val auth: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        auth.resendConfirmation()
    }
}
