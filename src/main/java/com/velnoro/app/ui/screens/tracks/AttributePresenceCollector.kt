package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.TrackAttributePresence
import kotlinx.coroutines.flow.FlowCollector

/**
 * On each emitted track id, loads the track attribute presence from the view model's
 * repository and forwards it to [collector]. [runCatching] maps failures to null.
 */
internal class AttributePresenceCollector(
    private val collector: FlowCollector<TrackAttributePresence?>,
    private val viewModel: TrackListViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Any exception from the repository becomes null, so downstream sees null both for absent
        // data and for a failed load, and collection continues.
        val presence = runCatching {
            viewModel.tagRepository.getTrackAttributePresence()
        }.getOrNull()
        collector.emit(presence)
    }
}
