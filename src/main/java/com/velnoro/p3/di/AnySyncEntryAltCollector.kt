/*
 * Forwards to out, for each incoming map, whether any of its values is SyncState.Completed.
 */
package com.velnoro.p3.di

import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.FlowCollector

class AnySyncEntryAltCollector(private val out: FlowCollector<Boolean>) : FlowCollector<Map<*, SyncState>> {
    override suspend fun emit(value: Map<*, SyncState>) {
        // An empty map emits false.
        out.emit(value.values.any { it is SyncState.Completed })
    }
}
