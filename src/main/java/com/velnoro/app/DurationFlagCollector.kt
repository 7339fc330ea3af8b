/*
 * Turns each nullable playing-file state into a pair of track id and playing flag for the wrapped
 * collector.
 */
package com.velnoro.app

import kotlinx.coroutines.flow.FlowCollector

class DurationFlagCollector(
    private val collector: FlowCollector<Pair<Long?, Boolean>>
) : FlowCollector<PlayerViewModel.PlaybackState.PlayingFile?> {

    override suspend fun emit(value: PlayerViewModel.PlaybackState.PlayingFile?) {
        val id: Long? = value?.track?.id
        // A null state becomes the pair (null, false).
        val playing: Boolean = value?.playbackUiState?.playing ?: false
        collector.emit(Pair(id, playing))
    }
}
