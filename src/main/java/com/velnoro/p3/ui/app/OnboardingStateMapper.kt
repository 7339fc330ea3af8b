/*
 * The when has no else branch, so any new OnboardingState value fails compilation until it is
 * mapped here.
 */
package com.velnoro.p3.ui.app

import com.velnoro.p3.domain.onboarding.OnboardingState

/**
 * Maps an [OnboardingState] into the app-level [StartupState].
 */
fun mapToState(state: OnboardingState): StartupState = when (state) {
    // Initial gives the same Loading value that the holder starts with.
    OnboardingState.Initial -> StartupState.Loading
    OnboardingState.Required -> StartupState.Onboarding
    OnboardingState.Completed -> StartupState.Main
}
