/*
 * Forwards the confirm-password field's focus flag, unchanged, to setConfirmPasswordLeft() on the
 * auth view model.
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.ui.auth.AuthViewModel

private class ConfirmPasswordFocusAction(
    private val auth: AuthViewModel,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) = auth.setConfirmPasswordLeft(focused)
}
