/*
 * Maps each upstream number to whether its Int value is above zero, emitting one Boolean per
 * element.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PositiveCountFlow(
    private val upstream: Flow<Number>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PositiveCountCollector(collector))
    }

    internal class PositiveCountCollector<T>(
        private val collector: FlowCollector<Boolean>,
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // toInt truncates first, so 0.5 gives false, as do zero and negatives.
            collector.emit((value as Number).toInt() > 0)
        }
    }
}
