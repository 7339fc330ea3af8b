/*
 * Delegates emitting a playlist query's nullable track loadable to a FilterTagFlow built from the
 * view model and that query, with a new one per create call.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Track
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class EntryListFlow(private val viewModel: PlaylistViewModel) {
    suspend fun create(
        collector: FlowCollector<Loadable<Track>?>,
        query: PlaylistQuery,
    ) {
        val filterFlow =
            FilterTagFlow(viewModel, query)
        filterFlow.collectWith(collector)
    }
}
