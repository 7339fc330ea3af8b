/*
 * Applies a batch of per-source sync states to the onboarding view model. File selection is
 * updated first, then sync results and images only at the Completion stage, and the profile name
 * last.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.platform.sync.SyncState

internal class StatusUpdateHandler(private val viewModel: OnboardingViewModel2) {

        suspend fun applyStatuses(statusMap: Map<Source, SyncState>) {
            viewModel.updateFileSelection(statusMap)
            if (viewModel.state.value.stage == PreviewStage.Completion) {
                // The excluded sources are passed along with every status map.
                viewModel.applySyncResults(viewModel.excludedSourceIds, statusMap)
                // The counter counts the tracks the syncs have brought so far.
                viewModel.loadImages()
            }
            viewModel.updateProfileName()
        }
    }
