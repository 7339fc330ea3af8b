/*
 * Exposes OnboardingActions.openSystemSettings as a no-argument function for callers expecting a
 * lambda.
 */
package com.velnoro.app.ui.shell.onboarding

private class OpenSystemSettingsFunction(private val receiver: OnboardingActions) : () -> Unit {
    override fun invoke() = receiver.openSystemSettings()
}
