/*
 * Builds the pending-capture rows for the track list from a capture list and a text filter.
 * Empty-slide captures are dropped, the rest become track UI models narrowed by the text, and each
 * survivor is wrapped as a PendingCaptureItem.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.capture.PendingCapture
import com.velnoro.p3.ui.screens.tracks.uimodel.TracksListItem
import com.velnoro.p3.ui.screens.tracks.uimodel.filterTracks
import com.velnoro.p3.ui.screens.tracks.uimodel.toTrackUiModel

private class FilterCombineTransform(
    private val viewModel: TrackListViewModel,
) : suspend (List<PendingCapture>, String) -> List<TracksListItem.PendingCaptureItem> {
    override suspend fun invoke(
        captures: List<PendingCapture>,
        textFilter: String,
    ): List<TracksListItem.PendingCaptureItem> {
        // This is read from the view model on every invocation, so each recomputation uses its
        // current value.
        val filterFn = viewModel.currentFilterText()
        // Empty slides are removed before conversion, so they never reach toTrackUiModel or
        // filterTracks.
        val items = captures
            .filter { !it.isEmptySlide }
            .map { it.toTrackUiModel(filterFn) }
            .filterTracks(textFilter)
            .map { TracksListItem.PendingCaptureItem(it) }
        return items
    }
}
