/*
 * Forwards each Long tick downstream as Unit and drops the value itself.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import kotlinx.coroutines.flow.FlowCollector

class TickUnitCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) = collector.emit(Unit)
}
