package com.velnoro.p3.ui.shell.onboarding

/**
 * Callable wrapper for OnboardingActions.activateDemoMode, usable as a () -> Unit.
 */
class ActivateDemoModeAction(
    private val actions: OnboardingActions
) : () -> Unit {
    override fun invoke() {
        actions.activateDemoMode()
    }
}
