/*
 * Turns a flow of pending-capture lists into a flow of ContextBadgeAvailability for one tag,
 * mapping each upstream list through a TrackItemCollector.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.capture.PendingCapture
import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EffectiveTagTracks(
    private val flow: Flow<List<PendingCapture>>,
    private val viewModel: TrackListViewModel,
    private val canonTag: Tag,
): Flow<ContextBadgeAvailability> {
    override suspend fun collect(collector: FlowCollector<ContextBadgeAvailability>) {
        // Each call to collect starts a new collection of the source flow, so every subscriber
        // gets its own mapped stream.
        flow.collect(TrackItemCollector(collector, viewModel, canonTag))
    }
}
