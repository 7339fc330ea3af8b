/*
 * Loads a single track by calling the batch loader with a one-element list.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.CoroutineScope

internal class FetchSingleItemLambda(
    private val controller: PlaybackQueueController,
    private val trackId: Long,
) {
    suspend fun invokeOnScope(scope: CoroutineScope): Track2? {
        // Reads the id back from the returned map, so a track the loader leaves out comes back as
        // null.
        return controller.trackLoader.loadTracks(listOf(trackId))[trackId]
    }
}
