/*
 * Exposes nullable stats as a flow of summary strings, empty for null, through
 * TrackTitleCollector.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PagingStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackTitleFlow(
    private val upstream: Flow<PagingStats?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TrackTitleCollector(collector))
    }
}
