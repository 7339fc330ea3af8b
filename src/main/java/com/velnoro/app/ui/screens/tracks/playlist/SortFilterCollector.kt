/*
 * Turns each incoming SortState into one Boolean for the wrapped collector.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.domain.sort.SortState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector mapping SortState to Boolean.
 */
class SortFilterCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) :
    kotlinx.coroutines.flow.FlowCollector<SortState> {
    override suspend fun emit(value: SortState) {
        // True if ascending, keyless or keyed "order"; descending by "title" gives false, which is
        // still emitted.
        val shouldEmit = value.direction == SortDirection.ASCENDING || value.key == null || value.key == "order"
        collector.emit(shouldEmit)
    }
}
