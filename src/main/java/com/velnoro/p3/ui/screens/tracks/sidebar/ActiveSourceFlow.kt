package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits, for each source list, whether any active source resolves to at least one folder. */
class ActiveSourceFlow(
    private val source: Flow<List<SourceInfo>>,
) : Flow<Boolean> {
    /**
     * Cold flow: each collection starts a fresh collection of the source flow with its own
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspends until the source completes, which a state flow never does.
        source.collect(ActiveSourceCollector(collector))
    }
}
