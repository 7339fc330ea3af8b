/*
 * Forwards a String unchanged to OnboardingActions.updateRekordboxPath as a function.
 */
package com.velnoro.app.ui.shell.onboarding

private class UpdateRekordboxPathFunction(
    private val receiver: OnboardingActions,
) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.updateRekordboxPath(p1)
}
