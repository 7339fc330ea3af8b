/*
 * Converts each emitted PagingData of tracks into LibraryPagingTrack items with a
 * TrackVisibilityLambda built from the visibility-scope state, and forwards the result downstream.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.State
import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.TrackVisibilityScope

class PagingStateMapCollector(
    private val collector: FlowCollector<PagingData<LibraryPagingTrack>>,
    private val state: State<TrackVisibilityScope>,
) : FlowCollector<PagingData<Track>> {
    override suspend fun emit(value: PagingData<Track>) {
        collector.emit(value.map(TrackVisibilityLambda(state)))
    }
}
