/*
 * Forwards each edited email string to the auth view model's updateEmail().
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.ui.auth.AuthViewModel

private class EmailChangedAction(
    private val auth: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(email: String) = auth.updateEmail(email)
}
