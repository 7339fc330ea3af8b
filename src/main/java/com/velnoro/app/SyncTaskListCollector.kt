/*
 * Turns each map of sync states into a list that holds only its cancelled states, and passes that
 * list to the wrapped collector.
 */
package com.velnoro.app

import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.FlowCollector

class SyncTaskListCollector(
    private val collector: FlowCollector<List<SyncState.CancelledState>>
) : FlowCollector<Map<*, SyncState>> {
    override suspend fun emit(value: Map<*, SyncState>) {
        // A new list is built on every emit, so an empty map, or one with no cancelled states,
        // still emits an empty list.
        val list = ArrayList<SyncState.CancelledState>()
        for (state in value.values) {
            if (state is SyncState.CancelledState) {
                list.add(state)
            }
        }
        collector.emit(list)
    }
}
