package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformWhile

internal class SourceSyncCollector(private val controller: OnboardingSourcesState, private val viewModel: OnboardingViewModel2) {

        suspend fun collectSourceIds(scope: CoroutineScope) {
            // Snapshot the source ids before requesting a sync, so the loop below can tell when
            // every one of them has gone.
            val allSources = controller.servers.first()
            val expectedSourceIds = allSources.mapTo(HashSet()) { it.id }

            controller.openConnect()

            // Collection stops once none of the snapshotted sources remain and no sync is running;
            // either condition alone keeps it going.
            combine(controller.servers, controller.connectOpen) { sources, isSyncing ->
                sources to isSyncing
            }.transformWhile { value ->
                // The value that ends it is handed on too; while the step waits, so does the list that
                // a signed-in server joins after its connect has closed.
                emit(value)
                value.first.any { it.id in expectedSourceIds } || value.second ||
                    viewModel.currentSourceId == SourceId.OpenSubsonic &&
                    viewModel.state.value.sourceStatuses[SourceId.OpenSubsonic] is PreviewSourceStatus.Pending
            }.collect(OfflineStateCollector(viewModel))

            if (viewModel.currentSourceId == SourceId.OpenSubsonic) {
                viewModel.repository.selectSource(SourceId.OpenSubsonic)
            }
        }
    }
