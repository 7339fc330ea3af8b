/*
 * Collects maps of per-source SyncState and mirrors the Bandcamp entry into the owner's connection
 * state. Nothing changes when the map has no Bandcamp source or getResolvedUsername returns null.
 * Completed becomes SyncInProgress with a progress text. PausedState and FailedState become
 * FailedToSync carrying their error. CompletedState becomes Connected and then re-runs
 * observeAuthState. Idle, queued and cancelled states leave the state as it is.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SourceStateCollector(
    private val owner: SourcesViewModel5,
) : FlowCollector<Map<Source, SyncState>> {
    override suspend fun emit(value: Map<Source, SyncState>) = emitSourceStates(value)

    suspend fun emitSourceStates(states: Map<Source, SyncState>) {
        // With several Bandcamp entries, only the first in the map's iteration order is used.
        val bandcampEntry = states.entries.firstOrNull { (source, _) -> source is Source.Bandcamp }
        val bandcampState = bandcampEntry?.value
        val source = bandcampEntry?.key
        if (bandcampState != null && source != null) {
            val username = owner.getResolvedUsername() ?: return
            when (bandcampState) {
                is SyncState.Completed -> {
                    val total = bandcampState.total
                    // For example, message "Syncing" with current 3 and total 10 gives "Syncing
                    // (3/10)"; a null or zero total gives just the message.
                    val progress = if (total != null && total > 0) {
                        "${bandcampState.message} (${bandcampState.current}/${bandcampState.total})"
                    } else {
                        bandcampState.message
                    }
                    owner.screenStateMutable.update {
                        it.copy(connection = SourcesViewModel5.ConnectionState.SyncInProgress(username, progress))
                    }
                }

                is SyncState.PausedState -> {
                    owner.screenStateMutable.update {
                        it.copy(connection = SourcesViewModel5.ConnectionState.FailedToSync(username, bandcampState.error))
                    }
                }

                is SyncState.CompletedState -> {
                    owner.screenStateMutable.update {
                        // The safe cast gives null when the result is not FileMetadata, so
                        // Connected then carries no metadata instead of throwing.
                        it.copy(connection = SourcesViewModel5.ConnectionState.Connected(username, bandcampState.result as? FileMetadata))
                    }
                    owner.observeAuthState()
                }

                is SyncState.IdleState -> Unit
                is SyncState.FailedState -> {
                    owner.screenStateMutable.update {
                        it.copy(connection = SourcesViewModel5.ConnectionState.FailedToSync(username, bandcampState.error))
                    }
                }

                is SyncState.QueuedState -> Unit
                is SyncState.CancelledState -> Unit
            }
        }
    }
}
