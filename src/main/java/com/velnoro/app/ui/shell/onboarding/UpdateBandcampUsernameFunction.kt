/*
 * Forwards a String unchanged to OnboardingActions.updateBandcampUsername, so username edits can
 * be passed through a plain function.
 */
package com.velnoro.app.ui.shell.onboarding

private class UpdateBandcampUsernameFunction(
    private val receiver: OnboardingActions,
) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.updateBandcampUsername(p1)
}
