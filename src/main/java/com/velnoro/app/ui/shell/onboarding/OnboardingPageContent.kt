/*
 * Bundles a page's identity, its UI state and its transition direction.
 */
package com.velnoro.app.ui.shell.onboarding

data class OnboardingPageContent(
    val identity: OnboardingPageIdentity,
    val state: PreviewOnboardingUiState,
    val transitionDirection: OnboardingTransitionDirection,
)
