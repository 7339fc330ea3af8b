/*
 * Produces the pending-capture list items for the track screen from the current TrackScope. A
 * captured scope joins the repository's pending captures with the view model's capture filter
 * through FilterCombineTransform. Every other scope gets a single empty list. The chosen flow is
 * forwarded into the caller's collector.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.ui.screens.tracks.uimodel.TracksListItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ContentStateFlow(
    private val viewModel: TrackListViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<TracksListItem.PendingCaptureItem>>,
        state: TrackScope
    ) {
        val pendingCapturesFlow: Flow<List<TracksListItem.PendingCaptureItem>> =
            if (state is TrackScope.CapturedScope) {
                // combine waits until both sources have emitted once, then reruns the transform
                // whenever either one emits again.
                combine(
                    viewModel.captureRepository.observePendingCaptures(null),
                    viewModel.captureFilter,
                    FilterCombineTransform(viewModel)
                )
            } else {
                flowOf(emptyList<TracksListItem.PendingCaptureItem>())
            }

        collector.emitAll(pendingCapturesFlow)
    }
}
