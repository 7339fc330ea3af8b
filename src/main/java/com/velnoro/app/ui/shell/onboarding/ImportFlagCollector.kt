/*
 * Writes each emitted Boolean unchanged to canOpenFileFolder in the view model's UI state, so the
 * latest emission wins.
 */
package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ImportFlagCollector(
    private val viewModel: OnboardingViewModel2,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.uiState.update { it.copy(canOpenFileFolder = value) }
    }
}
