package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.ui.auth.AuthViewModel

/**
 * Adapts startGoogleSignIn() to a no-argument callback.
 */
private class GoogleSignInAction(
    private val auth: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        auth.startGoogleSignIn()
    }
}
