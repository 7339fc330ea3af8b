/*
 * Turns paging data of tracks into paging data of library rows, leaving the per-item work to
 * PagingStateMapCollector.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.State
import androidx.paging.PagingData
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.core.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collects [source] through a collector that also reads the current visibility [state]. */
class PagingStateFlow(
    private val source: Flow<PagingData<Track>>,
    private val state: State<TrackVisibilityScope>,
) : Flow<PagingData<LibraryPagingTrack>> {

    override suspend fun collect(collector: FlowCollector<PagingData<LibraryPagingTrack>>) {
        // The State holder is passed rather than its value, so the collector can read the
        // visibility scope after collection has started.
        source.collect(PagingStateMapCollector(collector, state))
    }
}
