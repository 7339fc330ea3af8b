package com.velnoro.p3.ui.shell.onboarding

/**
 * Callable wrapper that forwards a back press to OnboardingActions.goBack.
 */
class GoBackAction(
    private val actions: OnboardingActions
) : () -> Unit {
    override fun invoke() {
        actions.goBack()
    }
}
