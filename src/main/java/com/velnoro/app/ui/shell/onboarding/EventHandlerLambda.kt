/*
 * Reacts to each authorization state of one onboarding source by moving that source's preview
 * status in the view model's uiState and cancelling the view model's loadJob. The shared boolean
 * flag acts as a gate. Until an event differs from the previous Authorized state, repeats of that
 * state are dropped; once set, every event passes. Connected and Authorized events act only while
 * the source is still Connecting. Other states change nothing.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.tangle.platform.AuthState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class EventHandlerLambda
internal constructor(
    internal val current: Ref.BooleanRef,
    internal val previous: AuthState.Authorized,
    internal val viewModel: OnboardingViewModel2,
    internal val id: SourceId,
    internal val scope: CoroutineScope,
) : suspend (AuthState) -> Unit {
    override suspend fun invoke(event: AuthState) {
        // Until a new state arrives, an echo of the previous authorization is ignored
        if (!current.element) {
            if (event == previous) return
            // Once the shared flag is set, the gate stays open, so a later return to the previous
            // state is handled like any other event.
            current.element = true
        }
        when (event) {
            is AuthState.Connected -> {
                // Any status other than Connecting, including no entry for this id, leaves the
                // state as it is and just cancels the load job.
                if (viewModel.state.value.sourceStatuses[id] !is PreviewSourceStatus.Connecting) {
                    viewModel.loadJob?.cancel()
                    return
                }
                // A failure in either repository call is caught here, so the status check below
                // still runs; if unpinSource throws, selectSource is not called.
                val result: Result<Unit> = scope.runCatching {
                    viewModel.repository.unpinSource(id)
                    viewModel.repository.selectSource(id)
                }
                // The status is read again after the suspending repository calls, because another
                // update may have moved it off Connecting meanwhile.
                if (viewModel.state.value.sourceStatuses[id] is PreviewSourceStatus.Connecting) {
                    viewModel.uiState.update { state ->
                        state.copy(sourceStatuses = state.sourceStatuses + (id to PreviewSourceStatus.NeedsContinue))
                    }
                }
                viewModel.loadJob?.cancel()
            }

            is AuthState.Authorized -> {
                if (viewModel.state.value.sourceStatuses[id] !is PreviewSourceStatus.Connecting) {
                    viewModel.loadJob?.cancel()
                    return
                }
                // The alias is stored before the status changes, whether or not the authorization
                // is ready.
                viewModel.repository.setSourceAlias(id, event.alias)
                // A ready authorization puts the source back to Pending and adds it to
                // permissionOffSources; otherwise it is marked Failed.
                viewModel.uiState.update { state ->
                    if (event.ready) {
                        state.copy(
                            sourceStatuses = state.sourceStatuses + (id to PreviewSourceStatus.Pending),
                            permissionOffSources = state.permissionOffSources + id,
                        )
                    } else {
                        state.copy(sourceStatuses = state.sourceStatuses + (id to PreviewSourceStatus.Failed))
                    }
                }
                viewModel.loadJob?.cancel()
            }

            // These states leave both the status and the load job untouched.
            AuthState.Disconnected, AuthState.Waiting, AuthState.AuthExpired, is AuthState.Error -> Unit
        }
    }
}
