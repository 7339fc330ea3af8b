/*
 * Adapts a flow of inbox items into a flow of their item ids, mapping each item as it arrives,
 * with no buffering or filtering.
 */
package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.domain.inbox.InboxItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ItemIdFlow(private val flow: Flow<InboxItem>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        flow.collect(ItemIdCollector(collector))
    }

    private class ItemIdCollector(private val collector: FlowCollector<Long?>) :
        FlowCollector<InboxItem> {
        override suspend fun emit(value: InboxItem) {
            // Suspends until the downstream collector has handled each id.
            collector.emit(value.itemId())
        }
    }
}
