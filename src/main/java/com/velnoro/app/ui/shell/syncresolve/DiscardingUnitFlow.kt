package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Discarding [Flow] that emits [Unit] for each upstream element.
 *
 * The upstream collection is driven directly by the downstream collector.
 */
class DiscardingUnitFlow<T>(private val source: Flow<T>) : Flow<Unit> {
    /**
     * Each upstream element suspends on the downstream emit before the next is collected, so
     * nothing is buffered and an empty source emits nothing.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect { collector.emit(Unit) }
    }
}
