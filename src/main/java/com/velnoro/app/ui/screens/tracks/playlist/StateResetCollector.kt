/*
 * Clears the view model's refreshing flag on stats that come from the pending loadable.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.Track
import kotlinx.coroutines.flow.FlowCollector

internal class StateResetCollector(
    private val viewModel: PlaylistViewModel,
    private val source: Loadable<Track>,
) : FlowCollector<PagingStats> {
    override suspend fun emit(value: PagingStats) {
        // This is a reference check, so stats from any other loadable leave the flag as it is.
        if (viewModel.pendingPagingSource === source) viewModel.refreshingState.value = false
    }
}
