/*
 * Maps each stats value to its formatted summary string.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.ui.support.formatTrackSummary
import kotlinx.coroutines.flow.FlowCollector

class TrackTitleCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<PagingStats?> {
    override suspend fun emit(value: PagingStats?) {
        // Null stats emit an empty string, so downstream gets one string for every upstream value.
        collector.emit((value?.let { formatTrackSummary(it) }).orEmpty())
    }
}
