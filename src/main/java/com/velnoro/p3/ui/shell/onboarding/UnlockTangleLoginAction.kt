/*
 * Exposes unlocking the Tangle login as a no-argument function that forwards each call to the
 * onboarding actions.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.app.ui.shell.onboarding.OnboardingActions

class UnlockTangleLoginAction(
    private val actions: OnboardingActions
) : () -> Unit {
    override fun invoke() {
        actions.unlockTangleLogin()
    }
}
