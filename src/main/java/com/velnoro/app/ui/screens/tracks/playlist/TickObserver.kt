package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Track

/**
 * Marks the loadable stale on every value of its tick flow.
 */
internal class TickObserver {
    suspend fun collectTicks(loadable: Loadable<Track>?) {
        // Suspends for the life of the tick flow; returns immediately when the loadable or its
        // tick flow is null.
        loadable?.tickFlow()?.let { flow ->
            flow.collect(TickCollector(loadable))
        }
    }
}
