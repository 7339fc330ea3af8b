/*
 * Forwards a list of strings unchanged to OnboardingActions.addFileFolders as a function.
 */
package com.velnoro.app.ui.shell.onboarding

private class AddFileFoldersFunction(
    private val receiver: OnboardingActions,
) : (List<String>) -> Unit {
    override fun invoke(p1: List<String>) = receiver.addFileFolders(p1)
}
