/*
 * Turns the current track loadable into the paging stream that the collector receives, shared
 * through the view model's scope.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Maps Loadable to a cached PagingData<Track> flow, falling back to an empty page. */
class PagedEntriesFlow(private val viewModel: PlaylistViewModel) {
    suspend fun create(
        collector: FlowCollector<PagingData<Track>>,
        input: Loadable<Track>?,
    ) {
        val flow: Flow<PagingData<Track>> =
            input?.pagingData() ?: flowOf(PagingData.empty())
        // cachedIn keeps loaded pages in viewModel.scope, so a later collection reuses them until
        // that scope is cancelled.
        val cachedFlow = flow.cachedIn(viewModel.scope)
        collector.emitAll(cachedFlow)
    }
}
