/*
 * Exposes OnboardingActions.skipCurrentSource as a no-argument function for callers expecting a
 * lambda.
 */
package com.velnoro.app.ui.shell.onboarding

private class SkipCurrentSourceFunction(
    private val receiver: OnboardingActions,
) : () -> Unit {
    override fun invoke() = receiver.skipCurrentSource()
}
