/*
 * Wraps an Int flow so that each collector receives true for positive counts and false otherwise.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonEmptyCountFlow(
    private val source: Flow<Int>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(NonEmptyCountCollector(collector))
    }
}
