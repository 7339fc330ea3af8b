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
        val (servers, flag) = value
        // Only a false flag (the connect closed) moves a Connecting (or, as the server list follows,
        // Pending) OpenSubsonic source on: with a server connected it waits for Continue, as a
        // signed-in service does, else it is Pending again; other statuses are left as they are.
        val current = viewModel.state.value.sourceStatuses[SourceId.OpenSubsonic]
        if (!flag && (current is PreviewSourceStatus.Connecting || current is PreviewSourceStatus.Pending)) {
            val status = if (servers.isNotEmpty()) PreviewSourceStatus.NeedsContinue else PreviewSourceStatus.Pending
            viewModel.uiState.update { state ->
                state.copy(
                    sourceStatuses = state.sourceStatuses + (SourceId.OpenSubsonic to status),
                )
            }
        }
    }
}
