/*
 * Emits a single Unit to the collector and then returns.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import kotlinx.coroutines.flow.FlowCollector

internal class UnitEmitFlow {
    suspend fun collectWith(collector: FlowCollector<Unit>) {
        collector.emit(Unit)
    }
}
