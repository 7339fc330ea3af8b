/*
 * Each collect call collects the upstream playback-state flow through a ProgressCollector, so
 * downstream gets the playing-file state, or null for every other state.
 */
package com.velnoro.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgressFlow(
    private val upstream: Flow<PlayerViewModel.PlaybackState>
) : Flow<PlayerViewModel.PlaybackState.PlayingFile?> {
    override suspend fun collect(collector: FlowCollector<PlayerViewModel.PlaybackState.PlayingFile?>) {
        upstream.collect(ProgressCollector(collector))
    }
}
