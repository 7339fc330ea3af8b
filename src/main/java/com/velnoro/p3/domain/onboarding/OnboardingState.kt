package com.velnoro.p3.domain.onboarding

/** Whether the first run's onboarding still has to be shown. */
sealed interface OnboardingState {
    /** Not known yet: the stored settings and the library are still being read. */
    data object Initial : OnboardingState

    /** A new user: onboarding shows before the library. */
    data object Required : OnboardingState

    /** Finished or skipped before, or the library already holds tracks. */
    data object Completed : OnboardingState
}
