package com.velnoro.p3.ui.shell.onboarding

/**
 * Callable wrapper for OnboardingActions.continueFromSupporter, usable wherever a () -> Unit is
 * expected.
 */
class ContinueFromSupporterAction(
    private val actions: OnboardingActions
) : () -> Unit {
    override fun invoke() {
        actions.continueFromSupporter()
    }
}
