/*
 * Counts distinct track keys per emitted list: keys of pending-capture items go into a fresh set,
 * and the set's size is sent downstream.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.ui.screens.tracks.uimodel.TracksListItem
import com.velnoro.p3.ui.screens.tracks.uimodel.trackKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [TracksListItem] lists and emits the count of distinct track keys to [collector].
 */
internal class DistinctCountCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<List<TracksListItem>> {
    override suspend fun emit(value: List<TracksListItem>) {
        val keys = HashSet<String>()
        for (item in value) {
            // Other item types give null here and are skipped.
            val model = (item as? TracksListItem.PendingCaptureItem)?.model
            val key = model?.trackKey()
            if (key != null) keys.add(key)
        }
        // Keys a, a, b emit 2; an empty list emits 0.
        collector.emit(keys.size)
    }
}
