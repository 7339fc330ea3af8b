/*
 * Turns a nullable stats flow into a non-null one that holds only zero-pending stats, by
 * collecting upstream through TrackStatusFilterCollector.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PagingStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackStatusFlow(
    private val upstream: Flow<PagingStats?>,
) : Flow<PagingStats> {
    override suspend fun collect(collector: FlowCollector<PagingStats>) {
        upstream.collect(TrackStatusFilterCollector(collector))
    }
}
