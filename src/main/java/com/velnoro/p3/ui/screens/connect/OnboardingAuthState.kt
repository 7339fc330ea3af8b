/*
 * Holds the authentication state of each onboarding source, keyed by source.
 */
package com.velnoro.p3.ui.screens.connect

import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.tangle.platform.AuthState

data class OnboardingAuthState(
    val states: Map<SourceId, AuthState> = emptyMap(),
)
