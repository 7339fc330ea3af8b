package com.velnoro.p3.di

import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits, for each map from the source, whether any of its values is SyncState.Completed.
class AnySyncEntryFlow(private val src: Flow<Map<*, SyncState>>) : Flow<Boolean> {
    /**
     * Collects the source in the caller's coroutine, so nothing runs until collected and
     * cancelling the collector cancels the source.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        src.collect(AnySyncEntryCollector(collector))
    }
}
