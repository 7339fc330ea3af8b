/*
 * Builds a suspend predicate that returns true only for OnboardingState.Completed and false for
 * any other state.
 */
package com.velnoro.app

import com.velnoro.p3.domain.onboarding.OnboardingState

internal fun OnboardingCompletedCheck(): suspend (OnboardingState) -> Boolean =
    { state -> state is OnboardingState.Completed }
