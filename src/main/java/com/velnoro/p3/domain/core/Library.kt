package com.velnoro.p3.domain.core

import androidx.paging.PagingData
import androidx.paging.PagingSource
import com.velnoro.p3.data.library.OffsetPagingSource
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.session.SessionStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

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
    /**
     * A playlist's rows: the occurrences of [tag]'s tracks that [query] keeps, in its order (the
     * list's own order unless it sorts by a field), read page by page from [tagRepository]; the
     * title is the list's name as it changes. Only for `Loadable<Track>`, as the playlist view reads
     * it; [sessionStore] is taken as the view model hands it on.
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    constructor(sessionStore: SessionStore, tagRepository: TagRepository, tag: Tag, query: FilterQuery) : this(
        playlistRows(tagRepository, tag, query) as Loadable<T>,
        tagRepository.observeTag(tag.id, tag.source.source).map { it.name },
    )

    private constructor(read: Loadable<T>, title: Flow<String?>) :
        this(read.pagedSource, read.currentPagingSource, read.errors, read.count, read.totalCount, read.stats, title, read.ticks)

    private val invalidations = MutableStateFlow(0L)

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
    fun updates(): StateFlow<Long> = invalidations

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

/** [tag]'s occurrences that [query] keeps, as rows with their places in the list; the total is known once the last page is read. */
private fun playlistRows(tagRepository: TagRepository, tag: Tag, query: FilterQuery): Loadable<Track> {
    val total = MutableStateFlow<Long?>(null)
    return OffsetPagingSource.loadable(total) { offset, limit ->
        tagRepository.getPlaylistOccurrenceKeysPage(tag, query, offset, limit).fold(
            ifLeft = { Result.failure(it) },
            ifRight = { keys ->
                val tracks = tagRepository.getTracksByIds(keys.map { it.trackId }.distinct())
                val entries = tagRepository.getPlaylistPositionsForTag(tag).associateBy { it.position }
                if (keys.size < limit) total.value = (offset + keys.size).toLong()
                Result.success(
                    keys.mapNotNull { key ->
                        val entry = entries[key.position] ?: PositionEntry(key.trackId, "", key.position)
                        tracks[key.trackId]?.let { Track(it, entry, tag) }
                    },
                )
            },
        )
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
