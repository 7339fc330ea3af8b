/*
 * Runs a playlist screen. The selected tag, sort and filter sit in state flows, which combine into
 * one query. Each new query builds a Loadable that supplies the paged rows, title and stats.
 * Remove, undo, add and reorder go through the tag repository and then invalidate the current page
 * source so the list reloads. A tag must be selected before any data flows: with no tag the query
 * is null, the paging data is empty and the query-based helpers return their empty or null
 * results.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import androidx.paging.PagingData
import androidx.paging.cachedIn
import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.data.preferences.PreferencesStore
import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.MovedEntry
import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.tagKey
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterQuery
import com.velnoro.p3.domain.filtering.resolveFilterQuery
import com.velnoro.p3.domain.session.SessionStore
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.SnapshotItem
import com.velnoro.p3.domain.sync.idAtSource
import com.velnoro.p3.domain.sync.live.LiveSyncListener
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.features.isTraceLoggingEnabled
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.p3.playback.queue.TrackIdSource
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * ViewModel for the standalone playlist view mode.
 *
 * Responsibilities:
 * - Tag selection (currently active playlist)
 * - Sort state management
 * - Filter state management
 * - Adding, removing (with undo) and reordering tracks within the playlist
 * - Column layout preference loading
 */
@OptIn(ExperimentalCoroutinesApi::class)
class PlaylistViewModel(
    internal val sessionStore: SessionStore,
    internal val tagRepository: TagRepository,
    private val preferences: PreferencesStore,
    private val analytics: AnalyticsTracker,
    internal val scope: CoroutineScope,
    internal val syncService: BackgroundSyncService?,
    private val liveSync: LiveSyncListener?,
) {
    private val appLogger = AppLogger.instance
    /**
     * Null means no playlist is open; it is the only input that can make the combined query null.
     */
    private val selectedTag = MutableStateFlow<Tag?>(null)
    private val selectedPlaylistTag: StateFlow<Tag?> = selectedTag.asStateFlow()
    private val sortState = MutableStateFlow(
        SortState(),
    )
    /**
     * Read-only view of the sort; only setSort, selectTag and clearSelectedTag change it, and both
     * selection methods reset it to SortState().
     */
    val currentSort: StateFlow<SortState> = sortState.asStateFlow()

    /**
     * Null filter means no filter; it is passed as-is into FilterQuery.
     */
    private val filterState = MutableStateFlow<FilterNode?>(null)

    /** True when the current sort is custom-order. */
    private val hasCustomOrder: StateFlow<Boolean> = sortState
        .map { sort -> sort.key == "order" }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, true)

    private val playlistTags: StateFlow<List<Tag>> = selectedTag
        .filterNotNull()
        .transformLatest { _ ->
            emit(emptyList<Tag>())
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Rebuilds whenever tag, sort or filter changes. The query is null until a tag is chosen, and
     * distinctUntilChanged keeps an equal query from building a second Loadable.
     */
    private val playlistQuery: StateFlow<PlaylistQuery?> = combine(selectedTag, sortState, filterState) { tag, sort, filter ->
        tag?.let { PlaylistQuery(it, sort, filter) }
    }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Mirror of the latest paging source, written by the collector in the first init block. It is
     * volatile so the edit methods can read it from whatever thread they run on and invalidate it
     * without suspending.
     */
    @Volatile
    internal var pageSource: Loadable<Track>? = null

    /**
     * Key of the tag behind the newest query, updated each time a Loadable is built.
     */
    internal var lastSelectedTagKey: String? = null

    /**
     * Set to true after each successful move write.
     */
    @Volatile
    private var hasPendingReorder = false

    // Linked groups already normalized this session; a group is removed again when normalization fails.
    private val linkedGroupsNormalized = mutableSetOf<String>()

    /**
     * One-slot buffer so tryEmit in notifyPlaylistChanged succeeds without suspending. A signal
     * arriving while one is still buffered is dropped, and the buffered one already causes a fresh
     * stats read.
     */
    private val reorderEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
    )

    /**
     * Writable through clearSelectionState; the UI sees the read-only isLoading below.
     */
    internal val loadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = loadingState.asStateFlow()

    internal val refreshingState = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = refreshingState.asStateFlow()

    /**
     * Newest Loadable at the moment it was built; clearSelectionState sets it back to null.
     */
    @Volatile
    internal var pendingPagingSource: Loadable<Track>? = null

    // ============ PAGING 3 DATA SOURCE ============

    private val pagingSource: StateFlow<Loadable<Track>?> = playlistQuery
        .transformLatest { query ->
            if (query == null) {
                emit(null)
                return@transformLatest
            }
            // Recorded before the source is built, so the key matches the source emitted next.
            lastSelectedTagKey = tagKey(query.tag)
            val source = Loadable<Track>(
                sessionStore,
                tagRepository,
                query.tag,
                resolveFilterQuery(FilterQuery(query.filter, query.sort.key, query.sort.direction)),
            )
            // Each non-null query gets a brand-new Loadable, so a sort or filter change starts
            // paging from scratch.
            pendingPagingSource = source
            emit(source)
        }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Copies each emitted source into pageSource so non-suspending callers such as
     * invalidatePagingSource reach the current one; null is copied too when the tag is cleared.
     */
    init {
        scope.launch {
            pagingSource.collectLatest { source ->
                pageSource = source
            }
        }
    }

    private val pagingSourceFlow: StateFlow<Loadable<Track>?> = pagingSource

    /**
     * Follows the current source's title flow and switches when the source changes. No source or a
     * null title gives an empty string.
     */
    private val playlistTitle: StateFlow<String> = pagingSource
        .flatMapLatest { src -> src?.title ?: flowOf(null) }
        .map { title -> title.orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Recomputed when the query changes, when the current source reports an update, or when
     * reorderEvents fires. onStart gives the trigger side a first value, because combine emits
     * nothing until both inputs have emitted.
     */
    val stats: StateFlow<PagingStats?> = combine(
        playlistQuery,
        merge(
            pagingSource
                .flatMapLatest { src -> src?.updates() ?: emptyFlow() }
                .map { },
            reorderEvents,
        ).onStart { emit(Unit) },
    ) { query, _ -> query }
        .mapLatest { query ->
            if (query == null) return@mapLatest null
            // mapLatest cancels this call if a newer trigger arrives, so a slow result for an old
            // query is never published. A repository error turns into null stats.
            val result = tagRepository.getPlaylistQueryStats(
                query.tag,
                resolveFilterQuery(FilterQuery(query.filter, query.sort.key, query.sort.direction)),
            )
            when (result) {
                is Either.Right -> result.value
                is Either.Left -> null
            }
        }
        .stateIn(scope, SharingStarted.Eagerly, null)

    private val columnsState = MutableStateFlow<List<ColumnSpec>>(emptyList())
    val columns: StateFlow<List<ColumnSpec>> = columnsState.asStateFlow()

    /**
     * No source gives empty PagingData. cachedIn(scope) shares the loaded pages among collectors
     * and keeps them while the scope lives.
     */
    val pagingData: Flow<PagingData<Track>> = pagingSource.flatMapLatest { src ->
        if (src == null) {
            flowOf(PagingData.empty<Track>())
        } else {
            src.pagingData()
        }
    }.cachedIn(scope)

    /**
     * Status for the selected tag's source, taken from the service's map keyed by source. It is
     * null when no tag is selected, no service exists, or the map has no entry.
     */
    private val syncState: StateFlow<SyncState?> = selectedTag
        .flatMapLatest { tag ->
            val service = syncService
            if (tag == null || service == null) flowOf(null) else service.syncStatuses().map { it[tag.source] }
        }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Initializers and init blocks run top to bottom, so this block has to stay below
     * columnsState, which its coroutine writes.
     */
    init {
        // Load persisted column layout for playlist mode
        scope.launch {
            // A failing or missing layout read leaves columns as the empty list.
            runCatching { preferences.getLayout("playlist") }
                .getOrNull()
                ?.let { layout -> columnsState.value = layout.columns }
        }
        scope.launch {
            pagingSource.collectLatest { }
        }
    }

    private val loadingKeys = mutableMapOf<String, StateFlow<Any>>()

    // Serializes playlist move writes
    private val syncMutex = Mutex()

    suspend fun getAllOccurrenceKeys(): List<PlaylistItemKey>? {
        // Uses the query at call time; null means no tag is selected or the repository call
        // failed.
        val query = playlistQuery.value ?: return null
        val result = tagRepository.getAllPlaylistOccurrenceKeys(
            query.tag,
            resolveFilterQuery(FilterQuery(query.filter, query.sort.key, query.sort.direction)),
        )
        return when (result) {
            is Either.Right -> result.value
            is Either.Left -> null
        }
    }

    /**
     * The query and filter are captured now, so later sort or filter changes do not affect the
     * returned loader. With no tag the loader returns an empty list; a repository error makes it
     * return null.
     */
    fun trackIdsLoader(): suspend () -> List<Long>? {
        val query = playlistQuery.value ?: return { emptyList() }
        val filterQuery = resolveFilterQuery(FilterQuery(query.filter, query.sort.key, query.sort.direction))
        return {
            when (val result = tagRepository.getAllPlaylistOccurrenceKeys(query.tag, filterQuery)) {
                is Either.Right -> result.value.map { it.trackId }
                is Either.Left -> null
            }
        }
    }

    /**
     * Pages through the query captured at call time, by cursor and batch size. A failed page
     * returns an empty list, the same result as a page with no more ids.
     */
    fun queueTrackSource(): TrackIdSource? {
        val query = playlistQuery.value ?: return null
        val filterQuery = resolveFilterQuery(FilterQuery(query.filter, query.sort.key, query.sort.direction))
        return object : TrackIdSource {
            override suspend fun fetchTrackIds(cursor: Int, batchSize: Int): List<Long> =
                when (val result = tagRepository.getPlaylistOccurrenceKeysPage(query.tag, filterQuery, cursor, batchSize)) {
                    is Either.Right -> result.value.map { it.trackId }
                    is Either.Left -> emptyList()
                }
        }
    }

    /**
     * Sets both loading and refreshing to the same value and forgets the pending source.
     */
    private fun clearSelectionState(loadingValue: Boolean) {
        pendingPagingSource = null
        loadingState.value = loadingValue
        refreshingState.value = loadingValue
    }

    fun selectTag(tag: Tag) {
        val current = selectedTag.value
        // Tags are compared by tagKey, so a different Tag object with the same key counts as the
        // same playlist.
        if (current?.let { tagKey(it) } != tagKey(tag)) {
            // A new playlist always opens with the default sort.
            sortState.value = SortState()
            selectedTag.value = tag
            notifyLiveSync(tag)
            val groupId = tag.linkGroupId
            // Normalization runs at most once per link group in this view model, because add
            // returns false when the group is already present. Only tags that are linked and
            // support ordering qualify.
            if (groupId != null && tag.capabilities.hasOrder && linkedGroupsNormalized.add(groupId)) {
                scope.launch {
                    runCatching {
                        tagRepository.normalizeLinkedPlaylistOrder(tag)
                    }.onFailure { error ->
                        linkedGroupsNormalized.remove(groupId)
                        appLogger.error("PlaylistViewViewModel", error) { "Failed to normalize linked playlist order on open: ${error.message}" }
                    }
                    // Runs after both success and failure, so the list reloads with whatever order
                    // is now stored.
                    invalidatePagingSource()
                }
            }
        } else {
            // Same key: the new object still replaces the old one, but StateFlow only passes it on
            // when it is not equal to the current value.
            selectedTag.value = tag
        }
    }

    private fun notifyLiveSync(tag: Tag) {
        // Does nothing without a live-sync listener. onTagSelected is called for every new tag;
        // only linked tags also start a collection, inside a coroutine launched in scope.
        val bridge = liveSync ?: return
        bridge.onTagSelected(tag)
        val groupId = tag.linkGroupId ?: return
        scope.launch {
            bridge.collectWith(this, tag, groupId)
        }
    }

    fun clearSelectedTag() {
        // A null tag makes the query null, which turns the source into null and the paging data
        // into empty.
        selectedTag.value = null
        sortState.value = SortState()
    }

    fun setFilter(filterState: FilterNode?) {
        // The parameter shadows the property, hence this.filterState.
        this.filterState.value = filterState
    }

    fun setSort(sort: SortState) {
        val effective = if (sort.key == "order") sort else sort
        sortState.value = effective
    }

    /**
     * No-op when no source exists yet.
     */
    fun invalidatePagingSource() {
        pageSource?.invalidate()
    }

    fun stopLoading() {
        clearSelectionState(loadingValue = false)
    }

    // ============ CRUD OPERATIONS ============

    /**
     * Remove entries from the given playlist.
     * @param entries The playlist entries to remove.
     * @return A snapshot of the removed entries for undo, or null when nothing was removed.
     */
    suspend fun removeEntries(
        entries: List<Track>,
        tag: Tag,
    ): RemovedPlaylistEntriesSnapshot? {
        // The same row passed twice (same track, source id and position) is removed only once.
        val uniqueEntries = entries.distinctBy {
            Triple(it.track.id, it.positionEntry.trackIdAtSource, it.positionEntry.position)
        }
        if (uniqueEntries.isEmpty()) return null
        // One read-only entry cancels the whole removal before any write.
        if (uniqueEntries.any { it.isReadOnly == true }) return null

        // A rows-first example: removing positions 2 and 5 starts at 5, so the row at 2 is still
        // at 2 when its turn comes.
        var failedCount = 0
        val removedEntries = mutableListOf<Track>()
        // Removals run one by one by position, the last first (the store closes the gap each leaves,
        // so the positions before it stay). A failure is counted and logged, and the rest go on.
        uniqueEntries.sortedByDescending { it.positionEntry.position }.forEach { entry ->
            when (val result = tagRepository.removePlaylistEntryByPosition(tag, entry.track.id, entry.positionEntry.position)) {
                is Either.Right -> removedEntries.add(entry)
                is Either.Left -> {
                    failedCount++
                    appLogger.warn("PlaylistViewViewModel") { "Failed to remove playlist entry: ${result.value}" }
                }
            }
        }
        // Equals removedEntries.size, since every entry either succeeds or counts as a failure.
        val successCount = uniqueEntries.size - failedCount
        if (successCount > 0) {
            analytics.log(
                if (successCount == 1) "playlist.track_removed" else "playlist.tracks_removed",
                mapOf(
                    "source" to tag.source.source.type.name,
                    "playlist_id" to tagKey(tag),
                    "track_count" to successCount,
                ),
            )
            // The list reloads only when at least one row was actually removed.
            pageSource?.invalidate()

            // The snapshot holds only the rows whose removal succeeded, so undo never restores a
            // row that is still present.
            val snapshot = removedEntries.map { it.toSnapshotEntry() }
            return RemovedPlaylistEntriesSnapshot(
                playlistTag = tag,
                entries = snapshot,
            )
        }
        // Null here means every removal failed.
        return null
    }

    suspend fun restoreRemovedEntries(snapshot: RemovedPlaylistEntriesSnapshot): Boolean =
        restoreEntries(snapshot)

    private suspend fun restoreEntries(snapshot: RemovedPlaylistEntriesSnapshot): Boolean {
        val tag = snapshot.playlistTag
        // The same dedupe key as removeEntries, except that the source id is replaced by an empty
        // string when the entry was not available in its source at removal.
        val entries = snapshot.entries.distinctBy { Triple(it.trackId, it.trackIdAtSourceOrEmpty(), it.position) }
        if (entries.isEmpty()) return false

        // Read before the membership inserts, so it lists only the entries that stayed. Example:
        // removing X at 1 and Y at 3 from A,X,B,Y,C leaves A,B,C. Putting X back at 1 gives
        // A,X,B,C, then Y at 3 gives A,X,B,Y,C. Going lowest first means each later index already
        // counts the earlier inserts, and coerceIn appends any index past the end.
        val currentPositions = tagRepository.getPlaylistPositionsForTag(tag)

        // Restore membership first, then rewrite positions so restored entries land where they were.
        val membershipEntries = entries
            .distinctBy { it.trackId to it.trackIdAtSourceOrEmpty() }
            .map { PlaylistEntryRef(it.trackId, it.trackIdAtSourceOrEmpty(), it.addedAt, it.playlistItemIdAtSource) }
        // A track removed twice is re-added as a member once, but both occurrences go into the
        // position list. A failed insert is only logged and the restore continues.
        membershipEntries.forEach { entry ->
            val insertResult = tagRepository.insertTracks(listOf(entry), tag)
            if (insertResult is Either.Left) {
                appLogger.warn("PlaylistViewViewModel") { "Failed to restore playlist membership: ${insertResult.value}" }
            }
        }

        // The restored items are put back among the current positions before the write, each at its
        // old index (the lowest first), so each lands where it was.
        tagRepository.replacePlaylistPositions(
            tag,
            tag.source.source,
            currentPositions.toMutableList().apply { entries.map { it.toSnapshotItem() }.sortedBy { it.position }.forEach { add(it.position.coerceIn(0, size), it) } },
        )

        if (entries.isNotEmpty()) {
            analytics.log(
                if (entries.size == 1) "playlist.track_removal_undone" else "playlist.track_removals_undone",
                mapOf(
                    "source" to tag.source.source.type.name,
                    "playlist_id" to tagKey(tag),
                    "track_count" to entries.size,
                ),
            )
            pageSource?.invalidate()
        }
        // True whenever the snapshot held at least one entry, even if some inserts failed.
        return entries.isNotEmpty()
    }

    /**
     * Adds track ids to the playlist, optionally anchored after or before an existing item.
     */
    suspend fun addTracks(
        trackIds: List<Long>,
        tag: Tag,
        afterItem: Track? = null,
        beforeItem: Track? = null,
    ): Boolean {
        // Nothing to add counts as success, and no repository call is made.
        if (trackIds.isEmpty()) return true

        // Existing positions are only loaded when an anchor item is supplied.
        val existingForAnchor = if (afterItem != null || beforeItem != null) {
            tagRepository.getPlaylistPositionsForTag(tag)
        } else {
            emptyList<SnapshotItem>()
        }.sortedBy { it.position }

        val anchor = resolveInsertionAnchor(
            existing = existingForAnchor,
            afterItem = afterItem,
            beforeItem = beforeItem,
        )
        // Which occurrence of the anchor's track to insert after. With existing A(0), B(1), A(2)
        // and afterItem at position 2, one matching A comes earlier, so the value is 1. With no
        // anchor it is 0 and the anchor ids go out as null.
        val insertStartPosition = anchor
            ?.let { existingForAnchor.countDuplicatesBeforeAnchor(it) }
            ?: 0

        val trackIdsToAdd = trackIds.map { trackId ->
            PlaylistEntryRef(trackId, null)
        }
        val result = tagRepository.insertTracks(
            trackIdsToAdd.map { it.trackId },
            tag,
            anchor?.trackId,
            anchor?.trackIdAtSource,
            insertStartPosition,
        )
        return when (result) {
            is Either.Right -> {
                analytics.log(
                    "playlist.tracks_added",
                    mapOf(
                        "source" to tag.source.source.type.name,
                        "playlist_id" to tagKey(tag),
                        "track_count" to trackIds.size,
                    ),
                )
                // Invalidation reloads the rows, and notifyPlaylistChanged also refreshes the
                // stats.
                pageSource?.invalidate()
                notifyPlaylistChanged()
                true
            }
            is Either.Left -> {
                appLogger.warn("PlaylistViewViewModel") { "Failed to add tracks to playlist: ${result.value}" }
                false
            }
        }
    }

    /**
     * Emits into reorderEvents, which stats listens to, so the counts are read again.
     */
    private fun notifyPlaylistChanged() {
        reorderEvents.tryEmit(Unit)
    }

    /**
     * Moves the dragged playlist items next to the drop target.
     * @return false when no move plan could be built or the write failed.
     */
    suspend fun reorderTracks(
        selectedTracks: List<DragState.PlaylistItem>,
        targetTrack: Track,
        targetPlacement: PlaylistReorderDropRegistry.Placement,
        visibleTracks: List<Track>,
        tag: Tag,
        currentSort: SortDirection,
        isCustomSort: Boolean,
    ): Boolean {
        val moveStartedAt = TimeSource.Monotonic.markNow()
        // Example of the reversed move order: moving X,Y after anchor N first puts Y after N, then
        // X after N, giving N,X,Y. A null plan means no move is written.
        val plan = planReorder(
            selectedTracks,
            targetTrack,
            targetPlacement,
            visibleTracks,
            currentSort,
            isCustomSort,
        ) ?: return false

        // Each move puts its item right after the anchor, so the block is moved last item first.
        return moveTracksInPlaylist(
            items = plan.movedItemsInRepositoryOrder.asReversed(),
            anchorTrack = plan.anchorTrack,
            visibleTracks = visibleTracks,
            tag = tag,
            totalSelectedItems = plan.desiredVisibleRows.size,
            runStartedAt = moveStartedAt,
        )
    }

    private suspend fun moveTracksInPlaylist(
        items: List<DragState.PlaylistItem>,
        anchorTrack: Track?,
        visibleTracks: List<Track>,
        tag: Tag,
        totalSelectedItems: Int,
        runStartedAt: TimeMark,
    ): Boolean = syncMutex.withLock {
        // Each request names the moved item and the anchor by track id, source id and duplicate
        // index, counted within the visible rows. With no anchor, both anchor ids are null and its
        // index is 0.
        val moveRequests = items.map { item ->
            MovedEntry(
                item.trackId,
                item.trackIdAtSource,
                countDuplicatesBefore(item, visibleTracks),
                anchorTrack?.track?.id,
                anchorTrack?.positionEntry?.trackIdAtSource,
                if (anchorTrack != null) countDuplicatesBefore(anchorTrack, visibleTracks) else 0,
            )
        }
        var failed = false
        // All requests go to the repository in one call.
        when (val result = tagRepository.moveTracksInPlaylist(tag, moveRequests)) {
            is Either.Right -> if (isTraceLoggingEnabled()) {
                appLogger.debug("PlaylistViewViewModel") {
                    "movePlaylistItems written playlist=${tagKey(tag)} moved=${moveRequests.size} elapsed=${runStartedAt.elapsedNow()}"
                }
            }
            is Either.Left -> {
                failed = true
                appLogger.warn("PlaylistViewViewModel") { "Failed to move playlist items: ${result.value}" }
            }
        }

        if (failed) {
            false
        } else {
            analytics.log(
                "playlist.tracks_reordered",
                mapOf(
                    "source" to tag.source.source.type.name,
                    "playlist_id" to tagKey(tag),
                    "track_count" to totalSelectedItems,
                ),
            )
            // Set only on success and before invalidating, so the flag is already true when the
            // reload starts.
            hasPendingReorder = true
            val invalidateStartedAt = TimeSource.Monotonic.markNow()
            // The elapsed times logged next cover only the invalidate call and the whole run; the
            // reload itself happens after this.
            pageSource?.invalidate()
            if (isTraceLoggingEnabled()) {
                appLogger.debug("PlaylistViewViewModel") {
                    "movePlaylistItems invalidate playlist=${tagKey(tag)} moved=$totalSelectedItems" +
                        " invalidateCall=${invalidateStartedAt.elapsedNow()} total=${runStartedAt.elapsedNow()}"
                }
            }
            true
        }
    }

    /**
     * Count entries of the same track that appear before the given item in the list.
     */
    private fun countDuplicatesBefore(item: DragState.PlaylistItem, tracks: List<Track>): Int {
        // Walks the rows up to the first one at the item's position. Rows A(0), B(1), A(2) with
        // the item A at 2 give 1. If no row has that position, the whole list is counted.
        return tracks.takeWhile { it.positionEntry.position != item.position }
            .count { t ->
                t.track.id == item.trackId &&
                    t.positionEntry.trackIdAtSource == item.trackIdAtSource
            }
    }

    /**
     * Count entries of the same track that appear before the given track in the list.
     */
    private fun countDuplicatesBefore(track: Track, tracks: List<Track>): Int {
        // Same count as the overload above, keyed by a Track row instead of a dragged item.
        return tracks.takeWhile { it.positionEntry.position != track.positionEntry.position }
            .count { t ->
                t.track.id == track.track.id &&
                    t.positionEntry.trackIdAtSource == track.positionEntry.trackIdAtSource
            }
    }

    /**
     * Captures everything restoreEntries needs, including whether the row was available at
     * removal, which decides the source id used on restore.
     */
    private fun Track.toSnapshotEntry(): RemovedPlaylistEntryPayload {
        return RemovedPlaylistEntryPayload(
            trackId = track.id,
            trackIdAtSource = positionEntry.trackIdAtSource,
            isAvailableInCurrentSource = isAvailable,
            position = positionEntry.position,
            sourceTrackId = positionEntry.sourceTrackId,
            addedAt = positionEntry.addedAt,
            playlistItemIdAtSource = positionEntry.playlistItemIdAtSource,
        )
    }

    /**
     * Carries the old position, which restoreEntries uses as the insertion index.
     */
    private fun RemovedPlaylistEntryPayload.toSnapshotItem(): SnapshotItem {
        return SnapshotItem(
            trackIdAtSource = trackIdAtSourceOrEmpty(),
            position = position,
            addedAt = addedAt,
            playlistItemIdAtSource = playlistItemIdAtSource,
            trackId = trackId,
            sourceTrackId = sourceTrackId,
        )
    }

    /**
     * The stored source id when the entry was available at removal; otherwise the empty string.
     */
    private fun RemovedPlaylistEntryPayload.trackIdAtSourceOrEmpty(): String =
        if (isAvailableInCurrentSource) trackIdAtSource else ""

    private fun resolveInsertionAnchor(
        existing: List<SnapshotItem>,
        afterItem: Track?,
        beforeItem: Track?,
    ): PlaylistInsertionAnchor? = when {
            // afterItem wins when both anchors are given.
            afterItem != null -> PlaylistInsertionAnchor(
                trackId = afterItem.track.id,
                trackIdAtSource = afterItem.positionEntry.trackIdAtSource,
                position = afterItem.positionEntry.position,
            )
            beforeItem != null -> {
                // A before-anchor is turned into the last existing item whose position is less
                // than beforeItem's. With positions 0,1,2 and beforeItem at 1, the anchor is the
                // item at 0. If nothing precedes, no anchor is returned and the insert has no
                // anchor ids.
                val afterResolvedItem = existing.lastOrNull { it.position < beforeItem.positionEntry.position }
                // Returning null here makes addTracks insert with no anchor ids and index 0.
                val resolvedTrackId = afterResolvedItem?.trackId ?: return null
                PlaylistInsertionAnchor(
                    trackId = resolvedTrackId,
                    trackIdAtSource = afterResolvedItem.idAtSource,
                    position = afterResolvedItem.position,
                )
            }
            else -> null
        }

    /**
     * Relies on the list being sorted by position, as addTracks does, because takeWhile stops at
     * the first position that is not lower than the anchor's.
     */
    private fun List<SnapshotItem>.countDuplicatesBeforeAnchor(anchor: PlaylistInsertionAnchor): Int =
        takeWhile { it.position < anchor.position }
            .count { it.trackId == anchor.trackId && it.idAtSource == anchor.trackIdAtSource }

    /**
     * Identifies the item to insert after, plus its position, which is used to count earlier
     * duplicates.
     */
    private data class PlaylistInsertionAnchor(
        val trackId: Long,
        val trackIdAtSource: String,
        val position: Int,
    )
}
