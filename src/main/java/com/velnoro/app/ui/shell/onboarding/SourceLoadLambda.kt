/*
 * Loads each listed preview source in turn through the view model and marks each failed one as
 * Failed. It then cancels the collection job, applies the repository's current sync states and
 * loads images. Because the loads run one after another, the final steps run only after every
 * source has been tried.
 */
package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class SourceLoadLambda
internal constructor(
    internal val items: List<PreviewSource>,
    internal val viewModel: OnboardingViewModel2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (item in items) {
            val loaded = viewModel.loadSourceLocked(item.id)
            // A false result marks this source Failed, but the loop still goes on to the next one.
            if (!loaded) {
                viewModel.uiState.update { state ->
                    state.copy(sourceStatuses = state.sourceStatuses + (item.id to PreviewSourceStatus.Failed))
                }
            }
        }
        viewModel.collectionJob?.cancel()
        // The sources' sync may have settled before this page: their statuses are taken as they stand now.
        StatusUpdateHandler(viewModel).applyStatuses(viewModel.repository.getSyncStates().value)
        viewModel.loadImages()
    }
}
