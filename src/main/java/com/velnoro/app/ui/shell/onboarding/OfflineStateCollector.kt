package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.onboarding.SourceId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OfflineStateCollector
internal constructor(
    internal val viewModel: OnboardingViewModel2,
) : FlowCollector<Pair<List<Source.OpenSubsonic>, Boolean>> {
    override suspend fun emit(value: Pair<List<Source.OpenSubsonic>, Boolean>) {
        val (_, flag) = value
        // Only a false flag moves a Connecting OpenSubsonic source to Pending; other statuses are
        // left as they are.
        if (!flag &&
            viewModel.state.value.sourceStatuses[SourceId.OpenSubsonic] is PreviewSourceStatus.Connecting
        ) {
            viewModel.uiState.update { state ->
                state.copy(
                    sourceStatuses = state.sourceStatuses + (SourceId.OpenSubsonic to PreviewSourceStatus.Pending),
                )
            }
        }
    }
}
