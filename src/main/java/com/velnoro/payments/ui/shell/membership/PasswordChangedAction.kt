/*
 * Forwards each edited password string to the auth view model's updatePassword(), as a callback.
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.ui.auth.AuthViewModel

private class PasswordChangedAction(
    private val auth: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) = auth.updatePassword(password)
}
