package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.ui.screens.tracks.uimodel.TracksListItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that maps each list of [TracksListItem] to the number of distinct track keys
 * among its [TracksListItem.PendingCaptureItem] entries. Other items are skipped.
 */
internal class DistinctCountFlow(
    private val upstream: Flow<List<TracksListItem>>,
) : Flow<Int> {
    /**
     * Exactly one count is emitted per upstream list, so an empty list, or one without pending
     * captures, yields zero.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(DistinctCountCollector(collector))
    }
}
