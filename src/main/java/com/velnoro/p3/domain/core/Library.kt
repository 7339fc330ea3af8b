package com.velnoro.p3.domain.core

import androidx.paging.PagingData
import androidx.paging.PagingSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/** A folder of lists at a source, such as a Rekordbox playlist folder or a tag category. */
data class LibraryFolder(
    val source: Source,
    val idAtSource: String,
    val name: String,
    val kind: LibraryFolderKind,
    val parentFolderIdAtSource: String? = null,
    val position: Int = 0,
    val status: SourceStatus = SourceStatus.Active,
)

enum class LibraryFolderKind { Playlist, TagCategory }

/** A track as the library shows it. */
typealias LibraryTrack = Track2

/** How many tracks and lists a query finds. */
data class LibraryEntry(val trackCount: Int = 0, val tagCount: Int = 0)

/** Counts of the whole library. */
data class LibraryState(val trackCount: Long = 0, val tagCount: Long = 0, val playlistCount: Long = 0)

/** The number and total length of the tracks that a query finds; [pending] of them are still being counted. */
data class PagingStats(val trackCount: Long, val durationSeconds: Long, val pending: Int = 0) {
    val pendingCount: Int get() = pending

    fun pendingCount(): Int = pending
}

/**
 * A paged list of rows: the pages, the paging source now in use, load errors and the count of rows
 * found so far; [totalCount] stays null until it is known. [stats] and [title] describe what the
 * rows are, and each value of [ticks] marks the rows stale.
 */
class Loadable<T : Any>(
    val pagedSource: Flow<PagingData<T>>,
    val currentPagingSource: () -> PagingSource<Any, T>?,
    val errors: Flow<Throwable>,
    val count: () -> Long,
    val totalCount: StateFlow<Long?>,
    val stats: Flow<PagingStats?> = flowOf(null),
    val title: Flow<String?> = flowOf(null),
    val ticks: Flow<Long> = emptyFlow(),
) {
    private val invalidations = MutableStateFlow(0)

    val pages: Flow<PagingData<T>> get() = pagedSource

    fun pages(): Flow<PagingData<T>> = pagedSource

    fun pagingData(): Flow<PagingData<T>> = pagedSource

    fun stats(): Flow<PagingStats?> = stats

    fun stateFlow(): Flow<PagingStats?> = stats

    fun tickFlow(): Flow<Long>? = ticks

    @Volatile
    private var closed = false

    /** The rows are still being counted, and the read was neither cancelled nor released. */
    val isLoading: Boolean get() = !closed && totalCount.value == null

    /** Counts the reloads; it emits after each [invalidate]. */
    fun updates(): StateFlow<Int> = invalidations

    /** Makes the paging source load again, for example after the rows changed. */
    fun invalidate() {
        currentPagingSource()?.invalidate()
        invalidations.value++
    }

    fun markStale() = invalidate()

    /** Stops the read: its paging source is dropped and it no longer counts as loading. */
    fun cancel() {
        closed = true
        currentPagingSource()?.invalidate()
    }

    /** Lets go of the read without dropping the rows it shows: it no longer counts as loading. */
    fun release() {
        closed = true
    }
}

/** Which tracks a view shows: those not hidden, only the hidden ones, or all. */
enum class TrackVisibilityScope {
    Visible,
    Hidden,
    All,
    ;

    companion object {
        val AudioVideoWithColors get() = Visible
    }
}

/** Which optional attributes any track in the library has, so empty columns and examples can stay hidden. */
data class TrackAttributePresence(
    val hasKey: Boolean,
    val hasColor: Boolean,
    val hasStarRating: Boolean,
    val hasBpm: Boolean,
    val hasLocalFile: Boolean = false,
    /** Tracks came from at least one source other than the library itself. */
    val hasSources: Boolean = false,
    val hasBandcampLinked: Boolean = false,
    val hasBandcampCollectionTag: Boolean = false,
) {
    val hasKeyCamelot: Boolean get() = hasKey
}

/** Kinds of stored data that can be observed for changes. */
enum class DataTopic {
    TRACKS,
    TAGS,
    MERGE_SUGGESTIONS,
    ;

    companion object {
        val Tracks get() = TRACKS
        val Tags get() = TAGS
        val MergeSuggestions get() = MERGE_SUGGESTIONS
    }
}
