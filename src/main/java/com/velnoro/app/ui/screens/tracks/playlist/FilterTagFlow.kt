/*
 * Turns one optional playlist query into track page sources for a collector, and keeps the view
 * model's current source, last tag key and pending source in step. A null query ends after one
 * null emission. A query for a new tag emits null first and then the fresh source. A query for the
 * same tag emits only the fresh source.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.filtering.FilterContexts
import com.velnoro.p3.domain.filtering.FilterQuery
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

internal class FilterTagFlow(
    private val viewModel: PlaylistViewModel,
    private val query: PlaylistQuery?,
) {
    suspend fun collectWith(collector: FlowCollector<Loadable<Track>?>) {
        viewModel.loadingState.value = query != null

        val currentQuery = query
        val newTagId = currentQuery?.tag?.let { TagKeys.keyOf(it) }

        // True only when a query exists and its tag key matches the last one, so re-querying the
        // same tag skips the reset and the null placeholder.
        val songChanged = currentQuery != null && newTagId == viewModel.lastSelectedTagKey

        // Cancel the current page source; a new one is created below.
        viewModel.pageSource?.cancel()
        if (!songChanged) {
            viewModel.pageSource = null
            viewModel.lastSelectedTagKey = newTagId
            // Emit null (unloaded source) while the new one is created.
            collector.emit(null)
        }

        // Let other coroutines run before loading the new source.
        yield()

        val newSource = currentQuery?.let {
            Loadable<Track>(
                viewModel.sessionStore,
                viewModel.tagRepository,
                it.tag,
                FilterContexts.forQuery(
                    FilterQuery(
                        it.filter,
                        it.sort.key,
                        it.sort.direction
                    )
                )
            )
        }
        newSource?.let { src ->
            viewModel.pageSource = src
            viewModel.lastSelectedTagKey = newTagId
            viewModel.pendingPagingSource = src
            collector.emit(src)
        }

    }
}
