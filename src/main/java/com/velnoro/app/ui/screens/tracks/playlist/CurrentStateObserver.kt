/*
 * Feeds a loadable's state flow through the zero-pending filter into the collector that clears
 * refreshing.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.Track

/**
 * Observes state changes from Loadable objects.
 */
internal class CurrentStateObserver(private val viewModel: PlaylistViewModel) {
    suspend fun collectState(loadable: Loadable<Track>?) {
        // A null loadable or a null state flow returns at once and collects nothing.
        loadable?.stateFlow()?.let { flow -> TrackStatusFlow(flow)
                .collect(StateResetCollector(viewModel = viewModel, source = loadable))
        }
    }
}
