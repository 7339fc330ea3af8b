/*
 * Finds the track at a queue index and makes it the controller's current item. When no id is known
 * yet, it first fetches the missing page of ids. After each suspension it reads stateFlow again,
 * so a result is dropped if the current index or track changed while it waited.
 */
package com.velnoro.p3.playback.queue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class LoadTrackJob(
    private val trackId: Long?,
    private val controller: PlaybackQueueController,
    private val index: Int,
) {
    suspend fun invokeOnScope(scope: CoroutineScope) {
        // A null trackId means this index's id is not loaded yet, so only the index..index range
        // is fetched.
        val id = trackId ?: run {
            controller.fetchMissingPage(index..index)
            val idAfterFetch = controller.stateFlow.value?.takeIf { it.currentIndex == index }
                ?.order?.trackIdAt(index)
            if (idAfterFetch == null) {
                // No track id for this index: go idle if it is still the current one.
                if (controller.stateFlow.value?.currentIndex == index) {
                    controller.setPhase(PlaybackQueueController.Phase.Idle)
                }
                return
            }
            // Store the resolved id so the currentTrackId check below matches.
            controller.stateFlow.update { it?.copy(currentTrackId = idAfterFetch) }
            idAfterFetch
        }
        val loaded = withContext(controller.context) { controller.trackLoader.loadTracks(listOf(id))[id] }
        // The track is cached even when the checks below drop it.
        loaded?.let { controller.itemCache[id] = it }
        // Both checks must pass. For example, if index 3 was requested but playback moved to 4,
        // the loaded track is discarded.
        if (controller.stateFlow.value?.currentTrackId != id) return
        if (controller.stateFlow.value?.currentIndex != index) return
        if (loaded == null) {
            controller.setPhase(PlaybackQueueController.Phase.Idle)
            controller.clearCurrentItem()
            return
        }
        controller.setCurrentItem(loaded)
    }
}
