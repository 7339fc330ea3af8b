/*
 * Passes each FilterNode emitted by the flow it collects, including null, straight to the playlist
 * view model's setFilter.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import kotlinx.coroutines.flow.FlowCollector

class FilterCollector(private val playlistViewModel: PlaylistViewModel) : FlowCollector<FilterNode?> {
    override suspend fun emit(value: FilterNode?) {
        playlistViewModel.setFilter(value)
    }
}
