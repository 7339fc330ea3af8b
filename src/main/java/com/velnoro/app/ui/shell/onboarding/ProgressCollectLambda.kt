/*
 * Feeds the repository's progress stream into a ProgressStateCollector for the same view model,
 * suspending until the stream ends or the coroutine is cancelled.
 */
package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.CoroutineScope

internal class ProgressCollectLambda
internal constructor(
    internal val viewModel: OnboardingViewModel2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.observeProgress().collect(ProgressStateCollector(viewModel = viewModel))
    }
}
