/*
 * Writes each emitted progress fraction into the view model's cloudImport state through an atomic
 * update. For example, emitting 0.4 and then null leaves the fraction at 0.4.
 */
package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProgressStateCollector
internal constructor(
    internal val viewModel: OnboardingViewModel2,
) : FlowCollector<Float?> {
    override suspend fun emit(value: Float?) {
        viewModel.uiState.update { state ->
            val current = state.cloudImport
            // With no cloud import present, the value is dropped rather than starting one.
            if (current == null) {
                state
            } else {
                // A null update keeps the last known progress
                state.copy(cloudImport = current.copy(fraction = value ?: current.fraction))
            }
        }
    }
}
