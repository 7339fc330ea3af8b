/*
 * Sends ScrollToTop when shouldScrollToTop is set and a non-empty list arrives whose first key
 * differs from the previous list's first key, or which follows an empty list. previousKeys holds
 * the keys of the last list, so one instance must serve only one stream.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.ui.screens.tracks.uimodel.TracksListItem
import kotlinx.coroutines.flow.FlowCollector

class TrackIdsCollector(private val viewModel: TrackListViewModel) : FlowCollector<List<TracksListItem>> {
    private var previousKeys: List<String> = emptyList()

    override suspend fun emit(value: List<TracksListItem>) {
        val currentKeys = value.map { it.key }
        val top = currentKeys.firstOrNull()
        val shouldScroll = currentKeys.isNotEmpty() &&
            (previousKeys.isEmpty() || top != previousKeys.firstOrNull()) &&
            viewModel.shouldScrollToTop

        if (shouldScroll) {
            viewModel.scrollEvents.tryEmit(TracksUiEvent.ScrollToTop)
        }
        previousKeys = currentKeys
    }
}
