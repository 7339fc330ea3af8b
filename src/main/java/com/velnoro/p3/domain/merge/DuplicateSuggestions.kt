package com.velnoro.p3.domain.merge

import androidx.paging.PagingData
import com.velnoro.p3.domain.fingerprint.AudioVerdict
import kotlinx.coroutines.flow.Flow

/** Two library tracks that may be one: [score] from 0 to 1 ([TrackSimilarityScorer]). */
data class MergeSuggestion(
    val suggestionId: Long,
    val trackAId: Long,
    val trackBId: Long,
    val score: Double,
)

/** What a duplicate scan found: the pairs it suggests for the first time, and how many of all the pending ones can be merged without a look. */
data class ScanResult(val newSuggestions: Int, val autoMergeable: Int)

/**
 * The possible duplicates of the library. A suggestion is pending until it is dismissed, kept
 * separate or its tracks are merged; dismissing and keeping separate can be taken back.
 */
interface SuggestionRepository {
    /** The pending suggestions, the likeliest first, as [map] turns each page of them into rows. */
    fun <T : Any> suggestions(map: suspend (List<MergeSuggestion>) -> List<T>): Flow<PagingData<T>>

    fun observePendingCount(): Flow<Int>

    /** How many pending suggestions score [threshold] or more. */
    fun observeAutoMergeableCount(threshold: Double): Flow<Int>

    /** How many pending suggestions score from [lo] up to, not including, [hi]. */
    fun observePendingCountInRange(lo: Double, hi: Double): Flow<Int>

    suspend fun getPendingSuggestions(limit: Int): List<MergeSuggestion>

    suspend fun findPendingSuggestionById(id: Long): MergeSuggestion?

    suspend fun dismissSuggestion(id: Long, now: Long)

    /** Makes a dismissed or kept-separate suggestion pending again. */
    suspend fun restoreSuggestion(id: Long, now: Long)

    /** The two tracks are not the same: the scans don't suggest them again. */
    suspend fun keepSuggestionSeparate(id: Long, now: Long)

    /** Settles the suggestions whose tracks were merged since, and reloads the pages. */
    fun refresh()
}

/** The pending duplicates that involve one track, or the tracks of some kinds of source (their SourceType names). */
interface MergeRepository {
    fun observePendingCountForTrack(trackId: Long): Flow<Int>

    fun observePendingCountForSourceTypes(sourceTypes: List<String>): Flow<Int>
}

/** Scans the library for possible duplicates, reporting its progress from 0 to 1. */
interface MergeRuleSource {
    suspend fun scan(onProgress: (Float) -> Unit): ScanResult
}

/** What comparing the audio of suggested pairs found, by (track A, track B). */
interface AudioVerdictSource {
    suspend fun verdicts(): Map<Pair<Long, Long>, AudioVerdict>
}
