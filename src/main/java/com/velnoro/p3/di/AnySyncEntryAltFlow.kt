package com.velnoro.p3.di

import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits, for each map from the source, whether any of its values is SyncState.Completed.
class AnySyncEntryAltFlow(private val src: Flow<Map<*, SyncState>>) : Flow<Boolean> {
    /**
     * Same contract as AnySyncEntryFlow: one Boolean per source map, collected lazily in the
     * caller.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        src.collect(AnySyncEntryAltCollector(collector))
    }
}
