/*
 * For each map collected, emits true to out if at least one value is SyncState.Completed.
 */
package com.velnoro.p3.di

import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.FlowCollector

class AnySyncEntryCollector(private val out: FlowCollector<Boolean>) : FlowCollector<Map<*, SyncState>> {
    override suspend fun emit(value: Map<*, SyncState>) {
        // An empty map yields false, since any finds no match.
        out.emit(value.values.any { it is SyncState.Completed })
    }
}
