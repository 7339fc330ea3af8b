/*
 * Adapts a flow of Long values into a flow of optional attribute presence by collecting the source
 * through an AttributePresenceCollector built from the downstream collector and viewModel.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.TrackAttributePresence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackRecordFlow(
    private val source: Flow<Long>,
    private val viewModel: TrackListViewModel,
) : Flow<TrackAttributePresence?> {
    override suspend fun collect(collector: FlowCollector<TrackAttributePresence?>) {
        source.collect(AttributePresenceCollector(collector, viewModel))
    }
}
