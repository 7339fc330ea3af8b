/*
 * Wraps a Long flow so that collectors get one Unit per upstream value, through TickUnitCollector.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TickUnitFlow(
    private val upstream: Flow<Long>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(TickUnitCollector(collector))
    }
}
