package com.velnoro.app

import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.shell.syncresolve.SyncResolveUtils
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each sync-state map on after SyncResolveUtils.clearSyncDetails has been applied to it.
 */
class SyncResolveCollector(
    private val collector: FlowCollector<Map<*, SyncState>>
) : FlowCollector<Map<*, SyncState>> {
    override suspend fun emit(value: Map<*, SyncState>) {
        collector.emit(SyncResolveUtils.clearSyncDetails(value))
    }
}
