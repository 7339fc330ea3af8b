/*
 * Adapts opening a file's folder to a function of its Long id, which is passed unchanged to the
 * onboarding actions.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.app.ui.shell.onboarding.OnboardingActions

class FileFolderOpener(
    private val actions: OnboardingActions
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        actions.openFileFolder(id)
    }
}
