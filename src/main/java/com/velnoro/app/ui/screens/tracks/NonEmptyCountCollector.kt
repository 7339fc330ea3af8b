/*
 * Turns each emitted count into a Boolean, true only when it is above zero.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.FlowCollector

class NonEmptyCountCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        collector.emit(value > 0)
    }
}
