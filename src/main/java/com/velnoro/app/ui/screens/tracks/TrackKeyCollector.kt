/*
 * Converts each scope, including null, into a String key through toScopeKey and emits that key
 * downstream.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.FlowCollector

class TrackKeyCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<TrackScope?> {
    override suspend fun emit(value: TrackScope?) {
        collector.emit(value.toScopeKey())
    }
}
