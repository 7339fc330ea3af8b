/*
 * Forwards a Long id unchanged to OnboardingActions.removeFileFolder as a function.
 */
package com.velnoro.app.ui.shell.onboarding

private class RemoveFileFolderFunction(private val receiver: OnboardingActions) : (Long) -> Unit {
    override fun invoke(p1: Long) = receiver.removeFileFolder(p1)
}
