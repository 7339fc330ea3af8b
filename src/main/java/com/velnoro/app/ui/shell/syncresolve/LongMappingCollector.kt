package com.velnoro.app.ui.shell.syncresolve

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that drops its [Long] input and forwards [Unit] to [collector].
 */
internal class LongMappingCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The value is discarded, so repeated or zero inputs each still forward exactly one Unit.
        collector.emit(Unit)
    }
}
