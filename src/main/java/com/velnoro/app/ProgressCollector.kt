/*
 * Narrows each playback state to a playing-file state before passing it to the wrapped collector.
 */
package com.velnoro.app

import kotlinx.coroutines.flow.FlowCollector

class ProgressCollector(
    private val collector: FlowCollector<PlayerViewModel.PlaybackState.PlayingFile?>
) : FlowCollector<PlayerViewModel.PlaybackState> {

    override suspend fun emit(value: PlayerViewModel.PlaybackState) {
        // Any other kind of state is passed on as null instead of being dropped.
        collector.emit(value as? PlayerViewModel.PlaybackState.PlayingFile)
    }
}
