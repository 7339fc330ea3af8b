/*
 * Adapts a presentation flow into a flow of nullable progress fractions by wrapping each
 * downstream collector in FloatCollector.
 */
package com.velnoro.app.ui.shell.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted presentation to its progress fraction. */
class FloatFlow(
    private val source: Flow<LibraryPopulationPresentation>,
) : Flow<Float?> {

    override suspend fun collect(collector: FlowCollector<Float?>) {
        // Each collect call subscribes to source afresh, and nothing is cached between collectors.
        source.collect(FloatCollector(collector))
    }

    class FloatCollector(
        private val collector: FlowCollector<Float?>,
    ) : FlowCollector<LibraryPopulationPresentation> {

        override suspend fun emit(value: LibraryPopulationPresentation) {
            // Emits in source order and suspends until downstream accepts.
            collector.emit(value.progressFraction)
        }
    }
}
