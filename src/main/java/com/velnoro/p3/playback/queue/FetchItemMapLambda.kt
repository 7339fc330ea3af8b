/*
 * Loads a batch of tracks by id through the controller's trackLoader and returns them as a map
 * keyed by track id.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.CoroutineScope

internal class FetchItemMapLambda(
    private val controller: PlaybackQueueController,
    private val trackIds: List<Long>,
) {
    suspend fun invokeOnScope(scope: CoroutineScope): Map<Long, Track2> =
        controller.trackLoader.loadTracks(trackIds)
}
