package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.Track
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Forwards PagingStats from the current input, or emits null if there is no input.
 */
class StateFlowForwarder {
    suspend fun create(
        collector: FlowCollector<PagingStats?>,
        input: Loadable<Track>?,
    ) {
        // A null input yields exactly one null rather than an empty flow, so downstream always
        // receives a value and can replace earlier stats.
        val flow =
            input?.stats() ?: flowOf(null)
        collector.emitAll(flow)
    }
}
