/*
 * Turns the controller's onboarding state stream into a StartupState StateFlow by passing each
 * value through mapToState. Collection starts at construction, so state reads Loading until the
 * controller emits its first value.
 */
package com.velnoro.p3.ui.app

import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.onboarding.OnboardingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class OnboardingStateHolder(
    controller: OnboardingController,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) {
    /**
     * With Eagerly, collection keeps running for the scope's lifetime even when nothing observes
     * state.
     */
    val state: StateFlow<StartupState> = MappedStateFlow(controller.state)
        .stateIn(scope, SharingStarted.Eagerly, StartupState.Loading)

    private class MappedStateFlow(
        private val upstream: Flow<OnboardingState>
    ) : Flow<StartupState> {
        override suspend fun collect(collector: FlowCollector<StartupState>) {
            // Values go to the collector in upstream order, one emit per onboarding state.
            upstream.collect { onboardingState ->
                collector.emit(mapToState(onboardingState))
            }
        }
    }
}
