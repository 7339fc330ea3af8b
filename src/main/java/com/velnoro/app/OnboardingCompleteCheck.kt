/*
 * Reports whether an onboarding state is the Completed case, from a suspend check.
 */
package com.velnoro.app

import com.velnoro.p3.domain.onboarding.OnboardingState

class OnboardingCompleteCheck {
    suspend fun runSuspend(state: OnboardingState): Boolean = state is OnboardingState.Completed
}
