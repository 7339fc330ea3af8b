package com.velnoro.p3.ui.shell.onboarding

/**
 * Callable wrapper that forwards a file id to OnboardingActions.openFileFolder.
 */
class FileFolderOpener(
    private val actions: OnboardingActions
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        actions.openFileFolder(id)
    }
}
