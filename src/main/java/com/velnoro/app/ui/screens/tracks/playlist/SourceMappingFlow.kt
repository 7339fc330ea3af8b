/*
 * Narrows a flow of per-source sync-state maps to the state of one tag's source. Each upstream map
 * is looked up by tag.source, and each map yields exactly one emitted SyncState.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the per-source sync state map to this tag's source state. */
private class SourceMappingFlow(
    private val states: Flow<Map<*, SyncState>>,
    private val tag: Tag,
) : Flow<SyncState> {
    override suspend fun collect(collector: FlowCollector<SyncState>) {
        states.collect(SourceMappingCollector(collector, tag))
    }

    private class SourceMappingCollector(
        private val collector: FlowCollector<SyncState>,
        private val tag: Tag,
    ) : FlowCollector<Map<*, SyncState>> {
        override suspend fun emit(value: Map<*, SyncState>) {
            // When the map has no entry for this source, the flow emits an IdleState built from
            // tag.source.source rather than skipping the emission.
            val state = value[tag.source] ?: SyncState.IdleState(tag.source.source)
            collector.emit(state)
        }
    }
}
