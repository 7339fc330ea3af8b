/*
 * Forwards a Boolean unchanged to OnboardingActions.setAnalyticsEnabled as a function.
 */
package com.velnoro.app.ui.shell.onboarding

private class SetAnalyticsEnabledFunction(
    private val receiver: OnboardingActions,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = receiver.setAnalyticsEnabled(p1)
}
