/*
 * Each collect call collects the upstream playing-file flow again through a DurationFlagCollector,
 * so it emits track id and playing-flag pairs.
 */
package com.velnoro.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DurationFlagFlow(
    private val upstream: Flow<PlayerViewModel.PlaybackState.PlayingFile?>
) : Flow<Pair<Long?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Long?, Boolean>>) {
        upstream.collect(DurationFlagCollector(collector))
    }
}
