/*
 * Refreshes the current track, then caches it, publishes it and calls notifyChanged. If the
 * refresh throws or returns null, the original track is used instead.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class UpdateCurrentItemJob(
    private val track: Track2,
    private val generation: Int,
    private val controller: PlaybackQueueController,
    private val trackLoader: TrackLoader,
) {
    suspend fun invokeOnScope(scope: CoroutineScope) {
        val fresh = runCatching {
            withContext(controller.context) { trackLoader.refreshTrack(track) }
        }.getOrNull()
        val displayTrack = fresh ?: track
        // Stop if cancelled during the refresh. Skip the rest if the generation moved on or a
        // different track became current, so a stale track is never published.
        scope.ensureActive()
        if (generation != controller.generation) return
        if (controller.stateFlow.value?.currentTrackId != track.id) return
        controller.itemCache[track.id] = displayTrack
        controller.publishItem(displayTrack)
        controller.notifyChanged()
    }
}
