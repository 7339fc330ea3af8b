package com.velnoro.p3.ui.shell.onboarding

/**
 * Callable wrapper for OnboardingActions.connectCurrentSource, usable as a () -> Unit.
 */
class ConnectCurrentSourceAction(
    private val actions: OnboardingActions
) : () -> Unit {
    override fun invoke() {
        actions.connectCurrentSource()
    }
}
