/*
 * Collects the repository's collection stream, skipping nulls, into a CollectionRestoreCollector
 * for the same view model, suspending until the stream ends or is cancelled.
 */
package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

internal class FlowCollectLambda
internal constructor(
    internal val viewModel: OnboardingViewModel2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.observeCollection().filterNotNull().collect(CollectionRestoreCollector(viewModel = viewModel))
    }
}
