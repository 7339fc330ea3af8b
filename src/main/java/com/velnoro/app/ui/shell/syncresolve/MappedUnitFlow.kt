package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that emits [Unit] for every list emitted by [source].
 */
internal class MappedUnitFlow(private val source: Flow<List<*>>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // The list contents are ignored; an empty list still produces one Unit.
        source.collect { _ ->
            collector.emit(Unit)
        }
    }
}
