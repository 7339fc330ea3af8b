/*
 * Loads one preview source through the view model and records the resulting status in the
 * sourceStatuses map, replacing any earlier entry for that source.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class SourceStatusUpdater(
    private val sourceId: SourceId,
    private val viewModel: OnboardingViewModel2,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val status = when (sourceId) {
            SourceId.Itunes -> {
                if (viewModel.loadItunesLibrary()) {
                    PreviewSourceStatus.Importing
                } else {
                    PreviewSourceStatus.Failed
                }
            }

            SourceId.Rekordbox -> {
                // Rekordbox's status comes from its library check rather than a boolean load.
                viewModel.syncPreferencesSource()
                // Reads the status that the sync left in state; if that source has no entry, it
                // counts as Failed.
                viewModel.state.value.sourceStatuses[sourceId] ?: PreviewSourceStatus.Failed
            }

            else -> {
                if (viewModel.loadSource(sourceId)) {
                    PreviewSourceStatus.Importing
                } else {
                    PreviewSourceStatus.Failed
                }
            }
        }
        // Adding the pair replaces only the value for sourceId and leaves other sources' statuses
        // untouched.
        viewModel.uiState.update { it.copy(sourceStatuses = it.sourceStatuses + (sourceId to status)) }
    }
}
