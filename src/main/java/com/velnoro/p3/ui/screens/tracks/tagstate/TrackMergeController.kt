/*
 * Runs track merge and unmerge requests on the given coroutine scope and reports back through
 * callbacks. Each call logs the request, then folds the repository result: the error branch logs
 * and calls onResult(false), and the success branch reports affected track ids through
 * onTracksChanged, or through onUnchanged, before calling onResult(true).
 */
package com.velnoro.p3.ui.screens.tracks.tagstate

import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TrackMergeController(
    private val trackRepository: TagRepository,
    private val scope: CoroutineScope,
    private val onTracksChanged: (Set<Long>) -> Unit,
    private val onUnchanged: () -> Unit
) {

    fun mergeTracks(primary: Long, tracks: List<Track>, onResult: (Boolean) -> Unit) {
        scope.launch {
            val ids = tracks.map { it.id }
            logger.info("TrackMergeController") { "Merge requested: primary=$primary, ids=$ids" }
            trackRepository.mergeTracks(ids, primary).fold(
                { error ->
                    logger.error("TrackMergeController") { "Merge failed: $error" }
                    onResult(false)
                },
                { merged ->
                    logger.info("TrackMergeController") { "Merge succeeded: mergedId=${merged.id}" }
                    // Only the id of the merged track is reported, not the ids of the tracks
                    // passed in.
                    onTracksChanged(setOf(merged.id))
                    onResult(true)
                }
            )
        }
    }

    fun unmergeTrack(parent: Long, onResult: (Boolean) -> Unit) {
        scope.launch {
            logger.info("TrackMergeController") { "Unmerge requested: parent=$parent" }
            // The parent's sources are read before unmerging so that they can be looked up
            // afterwards; a missing parent gives an empty list, which ends in onUnchanged.
            val sources = trackRepository.getTrackById(parent)?.links?.map { it.trackSource } ?: emptyList()
            trackRepository.unmergeTrack(parent).fold(
                { error ->
                    logger.error("TrackMergeController") { "Unmerge failed: $error" }
                    onResult(false)
                },
                { _ ->
                    logger.info("TrackMergeController") { "Unmerge succeeded" }
                    // Look up the tracks that now own each source of the former merged track
                    val changed = sources.mapNotNull { src ->
                        trackRepository.findTrackIdBySource(src.source, src.idAtSource)
                    }.toSet()
                    // Lookups that return null are dropped, and toSet collapses duplicates, so two
                    // sources now owned by one track yield a single id.
                    if (changed.isNotEmpty()) {
                        onTracksChanged(changed)
                    } else {
                        onUnchanged()
                    }
                    // This runs after the change callback, so listeners see updated ids before the
                    // result arrives.
                    onResult(true)
                }
            )
        }
    }

    /**
     * The logger is fetched again on every access rather than stored.
     */
    private val logger: AppLogger
        get() = AppLogger.instance()
}
