package com.velnoro.p3.ui.shell.onboarding

/**
 * Supplies the entrance-animation alpha for the source row at the given index.
 */
class SourceRowAlphaProvider(
    private val animation: OnboardingEntranceAnimation
) : (Int) -> Float {
    override fun invoke(index: Int): Float {
        return animation.sourceRowAlpha(index)
    }
}
