package com.velnoro.p3.ui.shell.onboarding

/**
 * Callable wrapper for OnboardingActions.continueCurrentSource, usable as a () -> Unit.
 */
class ContinueCurrentSourceAction(
    private val actions: OnboardingActions
) : () -> Unit {
    override fun invoke() {
        actions.continueCurrentSource()
    }
}
