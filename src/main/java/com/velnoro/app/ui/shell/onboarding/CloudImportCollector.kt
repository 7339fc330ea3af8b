/*
 * Forwards each Boolean from the flow to ImportFlagCollector, which stores it as canOpenFileFolder
 * in UI state.
 */
package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class CloudImportCollector(
    private val flow: Flow<Boolean>,
    private val viewModel: OnboardingViewModel2,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        flow.collect(ImportFlagCollector(viewModel))
    }
}
