/*
 * Wraps the account switch view model's not-now action as a no-argument callback.
 */
package com.velnoro.app

internal class NotNowRef(private val accountSwitchViewModel: com.velnoro.p3.ui.shell.accountswitch.AccountSwitchViewModel) :
    () -> Unit {
    override fun invoke() {
        accountSwitchViewModel.notNow()
    }
}
