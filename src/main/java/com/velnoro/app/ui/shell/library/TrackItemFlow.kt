/*
 * Adapts a presentation flow into a flow of table populations by wrapping each downstream
 * collector in TrackItemCollector. Mapping runs only while the flow is collected.
 */
package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted presentation to its table population. */
class TrackItemFlow(
    private val source: Flow<LibraryPopulationPresentation>,
) : Flow<LibraryTablePopulation> {

    override suspend fun collect(collector: FlowCollector<LibraryTablePopulation>) {
        source.collect(TrackItemCollector(collector))
    }

    class TrackItemCollector(
        private val collector: FlowCollector<LibraryTablePopulation>,
    ) : FlowCollector<LibraryPopulationPresentation> {

        override suspend fun emit(value: LibraryPopulationPresentation) {
            // rowConfigOf runs once per emission, in source order. Emit suspends until downstream
            // takes the result.
            collector.emit(value.rowConfigOf())
        }
    }
}
