/*
 * Refreshes a track on the controller's context and stores the fresh copy in the item cache. If
 * the refresh throws or returns null, the cache is left unchanged.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class PersistItemJob(
    private val generation: Int,
    private val controller: PlaybackQueueController,
    private val track: Track2,
    private val trackLoader: TrackLoader,
) {
    suspend fun invokeOnScope(scope: CoroutineScope) {
        val fresh = runCatching {
            withContext(controller.context) { trackLoader.refreshTrack(track) }
        }.getOrNull() ?: return
        // The result is dropped when the controller's generation changed while the refresh ran.
        if (generation != controller.generation) return
        controller.itemCache[track.id] = fresh
    }
}
