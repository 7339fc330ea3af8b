/*
 * Calls markStale on the held loadable for each tick and ignores the tick's value.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Track
import kotlinx.coroutines.flow.FlowCollector

internal class TickCollector(
    private val loadable: Loadable<Track>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        loadable.markStale()
    }
}
