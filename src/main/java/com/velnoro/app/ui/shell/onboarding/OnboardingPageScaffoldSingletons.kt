package com.velnoro.app.ui.shell.onboarding

import androidx.compose.runtime.Composable

/**
 * Stable composable lambda singletons for the onboarding page scaffold.
 */
object OnboardingPageScaffoldSingletons {
    /** Empty composable slot. */
    val emptyLambda: @Composable () -> Unit = {
        // intentionally empty
    }
}
