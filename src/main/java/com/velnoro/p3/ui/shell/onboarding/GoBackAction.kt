/*
 * Exposes going back in onboarding as a no-argument function that forwards to the onboarding
 * actions.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.app.ui.shell.onboarding.OnboardingActions

class GoBackAction(
    private val actions: OnboardingActions
) : () -> Unit {
    override fun invoke() {
        actions.goBack()
    }
}
