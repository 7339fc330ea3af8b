package com.velnoro.p3.domain.merge

import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.AndFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Where the merge of exact duplicates is: looking for them, or merging [merged] of [total] groups. */
sealed class ExactDuplicateProgress {
    data object Scanning : ExactDuplicateProgress()

    data class Merging(val merged: Int, val total: Int) : ExactDuplicateProgress()
}

/**
 * Merges the library's exact duplicates: tracks with the same title (case, accents and punctuation
 * aside), the same artists and the same length to the second, or no length on either. Each group
 * goes into its oldest track. Pairs the user kept separate ([keptSeparate]) are left apart.
 */
class DuplicateMerger(
    private val tagRepository: TagRepository,
    private val keptSeparate: suspend () -> Set<Pair<Long, Long>> = { emptySet() },
) {
    private val state = MutableStateFlow<ExactDuplicateProgress?>(null)

    /** Null while no merge runs. */
    val progress: StateFlow<ExactDuplicateProgress?> = state.asStateFlow()

    /** Merges every group of exact duplicates and gives how many merges worked. */
    suspend fun mergeExact(): Int {
        state.value = ExactDuplicateProgress.Scanning
        try {
            val tracks = tagRepository.getAllTracks(AndFilter(emptyList())).getOrNull().orEmpty()
            val apart = keptSeparate()
            val groups = tracks
                .groupBy { track ->
                    val print = TrackFingerprints.fingerprintOf(track.info.title, track.info.artists.map { it.name }, null)
                    Triple(print.title to print.version.sorted(), print.artists, track.info.durationSeconds)
                }
                .filter { (key, group) -> key.first.first.isNotEmpty() && group.size > 1 }
                .values
                .map { group -> group.map { it.id }.sorted() }
                .filter { ids -> ids.none { a -> ids.any { b -> (a to b) in apart } } }
            state.value = ExactDuplicateProgress.Merging(0, groups.size)
            return tagRepository.mergeTracksBatch(groups.map { it to it.first() }) { done, total ->
                state.value = ExactDuplicateProgress.Merging(done, total)
            }
        } finally {
            state.value = null
        }
    }
}
