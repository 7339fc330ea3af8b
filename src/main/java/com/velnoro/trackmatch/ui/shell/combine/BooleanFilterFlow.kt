/*
 * Wraps a Boolean flow so each collection receives only the upstream's false values, through a
 * fresh filtering collector.
 */
package com.velnoro.trackmatch.ui.shell.combine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BooleanFilterFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanFilterCollector(collector))
    }
}
