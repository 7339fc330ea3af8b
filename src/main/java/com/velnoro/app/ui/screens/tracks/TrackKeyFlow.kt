/*
 * Wraps a flow of optional scopes so that collectors receive the toScopeKey String for each
 * emitted scope.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackKeyFlow(
    private val source: Flow<TrackScope?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TrackKeyCollector(collector))
    }
}
