package com.velnoro.p3.platform.opensubsonic

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The hosts of the music servers that could not be reached: those whose last sync paused for a
 * reason other than a refused sign-in.
 */
class UnreachableHostsMonitor(syncService: BackgroundSyncService, scope: CoroutineScope) {
    private val hosts: StateFlow<Set<String>> = syncService.syncStates
        .map { states ->
            states.filter { (source, state) ->
                source is Source.OpenSubsonic && state is SyncState.PausedState && state !is SyncState.PausedState.DisconnectedState
            }.keys.mapTo(HashSet()) { (it as Source.OpenSubsonic).host }
        }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    fun unreachableHosts(): StateFlow<Set<String>> = hosts
}
