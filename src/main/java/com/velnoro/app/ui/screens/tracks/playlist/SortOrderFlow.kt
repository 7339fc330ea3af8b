package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.sort.SortState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits true when the sort direction is ascending, the sort key is null, or the key is "order".
 */
class SortOrderFlow(private val source: Flow<SortState>) : Flow<Boolean> {
    /**
     * Every collection starts a new collection of the source, so the source runs once per
     * collector and nothing is cached.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(SortFilterCollector(collector))
    }
}
