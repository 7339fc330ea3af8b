/*
 * Passes a flow of per-source sync-state maps through SyncResolveCollector; each collect wraps the
 * downstream collector in a new instance of it.
 */
package com.velnoro.app

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncStatusMapFlow(
    private val source: Flow<Map<Source, SyncState>>,
) : Flow<Map<Source, SyncState>> {
    override suspend fun collect(collector: FlowCollector<Map<Source, SyncState>>) {
        source.collect(SyncResolveCollector(collector))
    }
}
