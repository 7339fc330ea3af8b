/*
 * Remembers the last onboarding page and classifies each requested page as no move, forward or
 * backward against it, storing the new page on every call.
 */
package com.velnoro.app.ui.shell.onboarding

internal class TransitionDirectionTracker(
    private var current: OnboardingPageKey,
) {
    fun directionTo(page: OnboardingPageKey): OnboardingTransitionDirection {
        // A matching stage and sourceIndex means no move even if other fields differ, but current
        // still takes the new page.
        if (page.stage == current.stage && page.sourceIndex == current.sourceIndex) {
            current = page
            return OnboardingTransitionDirection.None
        }

        // For example, going from pageIndex 2 to 3 gives Forward, while an equal index on a
        // different stage falls through to Backward.
        val direction = if (page.pageIndex() > current.pageIndex()) {
            OnboardingTransitionDirection.Forward
        } else {
            OnboardingTransitionDirection.Backward
        }
        current = page
        return direction
    }
}
