/*
 * Wraps OnboardingActions.connectBandcamp as a three-string function, passing the arguments
 * through in the same order.
 */
package com.velnoro.app.ui.shell.onboarding

private class ConnectBandcampFunction(
    private val receiver: OnboardingActions,
) : (String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String) = receiver.connectBandcamp(p1, p2, p3)
}
