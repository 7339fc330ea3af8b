/*
 * Runs each map of sync states through SyncResolveUtils.clearSyncDetails and passes the result to
 * the wrapped collector, keeping the key type K.
 */
package com.velnoro.app

import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.shell.syncresolve.SyncResolveUtils
import kotlinx.coroutines.flow.FlowCollector

class SyncResolveCollector<K>(
    private val collector: FlowCollector<Map<K, SyncState>>
) : FlowCollector<Map<K, SyncState>> {
    override suspend fun emit(value: Map<K, SyncState>) {
        collector.emit(SyncResolveUtils.clearSyncDetails(value))
    }
}
