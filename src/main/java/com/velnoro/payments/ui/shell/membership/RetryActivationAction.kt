/*
 * No-argument callback that asks the onboarding voucher view model to sync its session on every
 * call.
 */
package com.velnoro.payments.ui.shell.membership

import com.velnoro.app.ui.shell.onboarding.OnboardingVoucherViewModel

private class RetryActivationAction(
    private val voucher: OnboardingVoucherViewModel,
) : () -> Unit {
    override fun invoke() {
        voucher.syncSession()
    }
}
