/*
 * Each collect call collects the upstream sync-state map flow through a SyncTaskListCollector, so
 * it emits one list of cancelled states for each upstream map.
 */
package com.velnoro.app

import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncTaskListFlow(private val upstream: Flow<Map<*, SyncState>>) : Flow<List<SyncState.CancelledState>> {
    override suspend fun collect(collector: FlowCollector<List<SyncState.CancelledState>>) {
        upstream.collect(SyncTaskListCollector(collector))
    }
}
