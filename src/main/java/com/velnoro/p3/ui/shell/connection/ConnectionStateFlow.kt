package com.velnoro.p3.ui.shell.connection

import com.velnoro.p3.domain.sync.connect.ConnectionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each snapshot to its UI state; a null snapshot is passed on as null.
internal class ConnectionStateFlow(
    private val source: Flow<ConnectionSnapshot?>,
) : Flow<ConnectionUiState?> {
    /**
     * Each snapshot is mapped when it arrives and emitted in source order; nothing is cached
     * between collections.
     */
    override suspend fun collect(collector: FlowCollector<ConnectionUiState?>) {
        // A null snapshot means no pending conflict, so the shell shows nothing.
        source.collect { snapshot -> collector.emit(snapshot?.let(ConnectionStateMapper::toState)) }
    }
}
