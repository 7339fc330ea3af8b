/*
 * Relays a track loadable's update values to a collector, minus the first one.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Track
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

class DropFirstFlow {
    suspend fun create(
        collector: FlowCollector<Long>,
        input: Loadable<Track>?,
    ) {
        val flow =
            input?.updates()?.drop(1) ?: emptyFlow()
        collector.emitAll(flow)
    }
}
