package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.filtering.SourceKeys
import androidx.paging.PagingData
import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.AnyTagFilter
import com.velnoro.p3.domain.filtering.ContainsNode
import com.velnoro.p3.domain.filtering.EqualsNode
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.TrackShowFilterValue
import com.velnoro.p3.domain.items.TrackItem
import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.p3.domain.library.TrackLibraryAction
import com.velnoro.p3.domain.library.TrackLibraryActionOption
import com.velnoro.p3.domain.repository.TrackRepository
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.PendingSyncState
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.screens.tags.ScrollPosition
import com.velnoro.p3.ui.screens.tracks.presets.FilterSummaryHolder
import com.velnoro.p3.ui.screens.tracks.tagging.TrackLabeler
import com.velnoro.playback.ui.screens.tracks.table.TracksTableViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import com.velnoro.app.ui.screens.tracks.playlist.groupBySource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The library's tracks table: which tracks it shows (the [TrackScope] the sidebar selected, the
 * search text, the filter built in [filterState] and the sort), their pages through [TracksTableViewModel], the selection, and the
 * library actions (hide, show again) on the selected tracks. With [sourceObserver] the rows are read again
 * whenever the library's tracks change elsewhere (a sync, a merge).
 */
@OptIn(FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class TrackListViewModel(
    val libraryRepository: TagRepository,
    trackRepository: TrackRepository,
    filterRepository: FilterRepository,
    val filterState: FilterStateHolder,
    sourceRepository: SourceRepository,
    val backgroundSync: BackgroundSyncService?,
    private val feedbackSink: FeedbackSink?,
    private val appScope: CoroutineScope,
    sourceObserver: SourceObserver? = null,
    expandedSourceNames: StateFlow<Set<String>> = MutableStateFlow(emptySet()),
) {
    val tagRepository: TagRepository get() = libraryRepository

    fun tagRepository(): TagRepository = libraryRepository

    fun feedbackSink(): FeedbackSink? = feedbackSink

    private val scopeState = MutableStateFlow<TrackScope>(TrackScope.AllSources)
    val trackScope: StateFlow<TrackScope> = scopeState.asStateFlow()

    private val searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = searchQueryState.asStateFlow()

    /** The search text once typing has paused, as the table reads it. */
    private val debouncedQuery: StateFlow<String> = searchQueryState.debounce(SEARCH_DEBOUNCE_MS)
        .stateIn(appScope, SharingStarted.Eagerly, "")

    private val sortState = MutableStateFlow(SortState())
    val sortFlow: StateFlow<SortState> = sortState.asStateFlow()

    private val selectedTrackIds = MutableStateFlow<Set<Long>>(emptySet())

    /** The tracks that stand out on the library's map, under the sidebar row's key (the map's host sets them). */
    val detailState = MutableStateFlow(ScopeTrackIds.EMPTY)
    private val selectedOccurrenceKeys = MutableStateFlow<Set<PlaylistItemKey>>(emptySet())

    /** What the table finds: the scope's tracks that the filter keeps and whose title, artists or album hold the search text. */
    val combinedFilter: StateFlow<FilterNode> = combine(scopeState, debouncedQuery, filterState.predicate, ::buildFilterNode)
        .stateIn(appScope, SharingStarted.Eagerly, buildFilterNode(TrackScope.AllSources, ""))

    private val table = TracksTableViewModel(
        repository = trackRepository,
        filters = combinedFilter,
        sorts = sortState,
        scopeKeys = TrackKeyFlow(scopeState).stateIn(appScope, SharingStarted.Eagerly, TrackScope.AllSources.toScopeKey()),
        scope = appScope,
    )

    /** The table's rows, page by page. */
    val pagedTracks: Flow<PagingData<TrackItem>> = table.pagedTracks

    /** How many tracks the table finds and how long they play; null until counted. */
    val summary: StateFlow<PagingStats?> = table.summary

    private val labeler = TrackLabeler(libraryRepository, selectedTrackIds, MutableStateFlow(null))

    val scrollEvents = MutableSharedFlow<TracksUiEvent>(extraBufferCapacity = 1)
    val navigationEvents: SharedFlow<TracksUiEvent> = scrollEvents

    /** A new first row scrolls the table back to the top. */
    var shouldScrollToTop: Boolean = true

    private val rankedTags = libraryRepository.rankedTags.stateIn(appScope, SharingStarted.Eagerly, emptyList())

    /** What the filter bar's rows change against the saved filter they came from, and the tracks it counts. */
    private val stats = filterState.currentFilter.let { filter ->
        val sourceName = scopeState.map { it.sourceNameOf() }.stateIn(appScope, SharingStarted.Eagerly, null)
        val playlist = scopeState.map { it.playlistTagOf() }.stateIn(appScope, SharingStarted.Eagerly, null)
        val baseline = filter.map { it?.payload }.stateIn(appScope, SharingStarted.Eagerly, null)
        FilterSummaryHolder(filterState.state, filter, sourceName, rankedTags, baseline, appScope, summary, selectedTrackIds, playlist)
    }

    /** The screen's state as [TracksScreenStateHolder] gathers it from the search, sort, selection, filter, lists and sources. */
    private val sources = sourceRepository.observeAll().stateIn(appScope, SharingStarted.Eagerly, emptyList())

    /** The folders of the library's sources, by which a folder's scope is titled. */
    private val libraryFolders = sources.flatMapLatest { infos -> sourceRepository.observeFolders(infos.map { it.source.id }) }
        .stateIn(appScope, SharingStarted.Eagerly, emptyList())

    /**
     * The sources' and lists' pending changes from their sync states ([TrackStateCombiner]), every source's
     * state kept (a sync running or waiting for its review counts as syncing); none without a sync service.
     */
    private val pendingChanges: StateFlow<ContextPendingChanges> = (backgroundSync?.let { sync ->
        combine(sources, sync.sourceInfos, sync.syncStates, sync.syncStatuses()) { infos, infoMap, states, tagStates ->
            ActionInvoker()(TrackStateCombiner(infos, infoMap, states, tagStates, emptyMap()), PendingSyncState(), SourceFilter(includeAll = true))
        }
    } ?: flowOf(ContextPendingChanges())).stateIn(appScope, SharingStarted.Eagerly, ContextPendingChanges())

    /** The open list's available and total entries ([TagTracksFlow]); null outside a list. */
    private val badgeAvailability: StateFlow<ContextBadgeAvailability?> = scopeState.map { it.playlistTagOf() }.distinctUntilChanged()
        .transformLatest { tag -> TagTracksFlow(this@TrackListViewModel)(this, tag) }
        .stateIn(appScope, SharingStarted.Eagerly, null)

    private val selection = combine(filterState.currentFilter, searchQuery, scopeState, StateBundleMapper()::map)
        .stateIn(appScope, SharingStarted.Eagerly, CombinedSelectionState())

    val screen: TracksScreenStateHolder = run {
        TracksScreenStateHolder(
            tagRepository = libraryRepository,
            sourceObserver = sourceObserver ?: NoSourceObserver,
            trackAttributePresenceFlow = TrackRecordFlow((sourceObserver ?: NoSourceObserver).observe(setOf(DataTopic.TRACKS)), this)
                .stateIn(appScope, SharingStarted.Eagerly, null),
            searchQueryFlow = searchQuery,
            debouncedQueryFlow = debouncedQuery,
            sortStateFlow = sortFlow,
            combinedFilterFlow = combinedFilter,
            queryStatsFlow = stats.listState.map { it.trackCountLabel }.stateIn(appScope, SharingStarted.Eagerly, ""),
            selectedTrackIdsFlow = selectedTrackIds,
            selectedPlaylistOccurrenceKeysFlow = selectedOccurrenceKeys,
            savedFiltersFlow = filterRepository.observeSavedFilters().stateIn(appScope, SharingStarted.Eagerly, emptyList()),
            selectionStateFlow = selection,
            tagsFlow = rankedTags,
            sourceInfosFlow = sources,
            contextPendingChangesFlow = pendingChanges,
            contextBadgeAvailabilityFlow = badgeAvailability,
            libraryFoldersFlow = libraryFolders,
            columnSpecsFlow = MutableStateFlow(emptyList()),
            searchPhaseStateFlow = combine(searchQuery, summary) { text, counted -> SearchPhaseState(isSearching = text.isNotBlank() && counted == null) }
                .stateIn(appScope, SharingStarted.Eagerly, SearchPhaseState()),
            canCreatePlaylistsFlow = MutableStateFlow(false),
            filterSourceNamesFlow = sources.map { infos -> infos.map { TracksScreenStateFactory.sourceKey(it.source) } }
                .stateIn(appScope, SharingStarted.Eagerly, emptyList()),
            filterButtonStateFlow = stats.summaryState,
            expandedSourceNamesFlow = expandedSourceNames,
            scope = appScope,
        )
    }

    // What the scope's view state (ScreenDataFlow) reads, in CombinedTracksFlow's order: the scope's
    // columns, the search, the filter bar, the saved filter and source, the lists and the folders.
    fun observeScopedSections(scope: TrackScope): Flow<List<ColumnSpec>> = screen.sortState.map { it.columnSpecs }
    val sourceListState: StateFlow<TracksSearchState> get() = screen.toolbarState
    val searchState: StateFlow<TracksFilterToolbarUiState> get() = screen.selectionState
    val userRepository = TrackScopeSettings(selection)
    val selectionTracker = TrackScopeLists(rankedTags)
    val refreshState: StateFlow<List<LibraryFolder>> get() = libraryFolders

    /** The selection: the selected tracks and, in a playlist, the selected occurrences. */
    val folderState: StateFlow<TracksSelectionUiState> = screen.summaryState

    /** The saved filters, the lists and the sources the screen names. */
    val tagListState: StateFlow<TracksCatalogMetaState> = screen.tracksState

    init {
        // Opening a playlist asks its source for the latest version of it.
        appScope.launch { scopeState.collect(TagSyncCollector(this@TrackListViewModel)) }
        // The open list gone from every source (deleted, or removed at its source) takes the table back to the library.
        appScope.launch {
            combine(scopeState.map { it.playlistTagOf() }, libraryRepository.rankedTags.map { it.groupBySource() }, TagSourceMapper()::create)
                .collect(TagPresenceCollector(this@TrackListViewModel))
        }
        // A change to the library's tracks (a sync adding them, a merge, a removal) or to its lists (a rename, whose
        // name the rows' list chips show; a review's undo taking a track out of a list) reads the rows again.
        sourceObserver?.let { observer -> appScope.launch { observer.observe(setOf(DataTopic.TRACKS, DataTopic.TAGS)).drop(1).collect { resetPagination() } } }
    }

    /** Shows [scope]'s tracks; [key] is the sidebar row that asked. The selection is cleared. */
    fun selectScope(scope: TrackScope = TrackScope.CapturedScope(), key: String) {
        if (scopeState.value != scope) onClearSelection()
        scopeState.value = scope
    }

    /** Shows the tracks of a source's folder, as the sidebar row [key] ("source-child:folder:...") names it. */
    fun selectFolder(sourceKey: String, folderPath: String, key: String) =
        selectScope(TrackScope.SourceScope(sourceKey, key), key)

    /**
     * Shows the saved filter [filterId] (a sidebar row [key] names it) over the whole library: its
     * rows fill the filter bar.
     */
    fun selectKey(filterId: String, key: String) {
        val filters = tagListState.value.savedFilters
        val filter = filters.firstOrNull { it.id == filterId } ?: return
        selectScope(TrackScope.AllSources, key)
        appScope.launch { filterState.applySavedFilter(filter, filters) }
    }

    /**
     * The open list was missing from the library's lists: once the library confirms it is gone (a
     * list just made may not be among them yet), the whole library shows again.
     */
    fun launchBatchAction() {
        val tag = scopeState.value.playlistTagOf() ?: return
        appScope.launch {
            if (libraryRepository.getTag(tag.id, tag.source.source) == null && scopeState.value.playlistTagOf() == tag) applyFilterUpdate()
        }
    }

    /** Shows the whole library again. */
    fun applyFilterUpdate(scope: TrackScope = TrackScope.AllSources) = selectScope(scope, scope.toScopeKey())

    fun onQueryChange(query: String) {
        searchQueryState.value = query
    }

    fun clearSearch() = onQueryChange("")

    /** Clears the search and the filter, and shows the whole library. */
    fun resetFilters() {
        clearSearch()
        filterState.resetFilter()
        applyFilterUpdate()
    }

    /** A header click: the sort the header worked out. */
    fun onSortChange(sort: SortState) {
        sortState.value = sort
    }

    fun setSort(sort: SortState) = onSortChange(sort)

    fun selectTrackIds(ids: Set<Long>) {
        selectedTrackIds.value = ids
    }

    fun selectTracks(trackIds: Set<Long>) = selectTrackIds(trackIds)

    fun setSelectedTrackIds(ids: Set<Long>) = selectTrackIds(ids)

    fun getSelectedTrackIds(): StateFlow<Set<Long>> = selectedTrackIds.asStateFlow()

    /** The table row the keyboard cursor is on, and the row a Shift selection reaches from. */
    val keyboardCursorIndex = MutableStateFlow<Int?>(null)
    val lastSelectedIndex = MutableStateFlow<Int?>(null)

    /**
     * Selects the row at [index] ([trackId], or [playlistKey] in a playlist's occurrences): alone, or
     * with [extend] every row from [lastSelectedIndex] to it ([trackIds] and [playlistKeys] are the
     * table's rows in order). The cursor moves to [index].
     */
    fun selectTrack(
        index: Int,
        extend: Boolean,
        playlistScope: Boolean,
        trackIds: List<Long>,
        playlistKeys: List<PlaylistItemKey>,
        trackId: Long,
        playlistKey: PlaylistItemKey?,
    ) {
        val anchor = lastSelectedIndex.value?.takeIf { extend }
        val range = if (anchor == null) index..index else minOf(anchor, index)..maxOf(anchor, index)
        if (playlistScope && playlistKey != null) {
            val keys = if (anchor == null) setOf(playlistKey) else range.mapNotNullTo(LinkedHashSet()) { playlistKeys.getOrNull(it) }
            selectedOccurrenceKeys.value = keys
            selectedTrackIds.value = keys.mapTo(LinkedHashSet()) { it.trackId }
        } else {
            selectedTrackIds.value = if (anchor == null) setOf(trackId) else range.mapNotNullTo(LinkedHashSet()) { trackIds.getOrNull(it)?.takeIf { id -> id >= 0 } }
        }
        if (anchor == null) lastSelectedIndex.value = index
        keyboardCursorIndex.value = index
    }

    /** Selects the occurrences [keys] of the playlist's tracks; [loadAll] gives every occurrence when the rows loaded so far are not all. */
    fun selectPlaylistOccurrences(keys: List<PlaylistItemKey>, loadAll: suspend () -> List<PlaylistItemKey>) {
        selectedOccurrenceKeys.value = keys.toSet()
        selectedTrackIds.value = keys.mapTo(LinkedHashSet()) { it.trackId }
        appScope.launch {
            val all = loadAll()
            if (selectedOccurrenceKeys.value == keys.toSet()) {
                selectedOccurrenceKeys.value = all.toSet()
                selectedTrackIds.value = all.mapTo(LinkedHashSet()) { it.trackId }
            }
        }
    }

    fun onClearSelection() {
        selectedTrackIds.value = emptySet()
        selectedOccurrenceKeys.value = emptySet()
    }

    /** Selects the track [selectionId] asked for, when one was (a negative id asks for none). */
    fun restoreSelection(selectionId: Long) {
        if (selectionId >= 0) selectTrackIds(setOf(selectionId))
    }

    /** Reads the rows again, after the tracks changed. */
    fun resetPagination() {
        // Cancelling the active read drops its paging source, so the pages are read again.
        table.onScreenHidden()
    }

    fun requestScrollToTop() {
        scrollEvents.tryEmit(TracksUiEvent.ScrollToTop)
    }

    suspend fun loadTrackById(id: Long): Track2? = libraryRepository.getTrackById(id)

    private val scrollState = MutableStateFlow(ScrollPosition())

    /** Where the table last came to rest, to scroll back to when it is shown again. */
    val scrollPosition: StateFlow<ScrollPosition> = scrollState.asStateFlow()

    /** The table came to rest at row [position], [offset] pixels into it. */
    fun updateScrollPosition(position: Int, offset: Int) {
        scrollState.value = ScrollPosition(position, offset)
    }

    private val prefetchedState = MutableStateFlow<IntRange?>(null)

    /** The loaded rows in the table's view when it last came to rest (null before any). */
    val prefetchedRange: StateFlow<IntRange?> = prefetchedState.asStateFlow()

    /** The table came to rest over rows [firstTrack]..[lastTrack]: notes those of them that [isItemLoaded] finds loaded. */
    fun prefetchRange(firstTrack: Int, lastTrack: Int, isItemLoaded: (Int) -> Boolean) {
        val loaded = (firstTrack..lastTrack).filter(isItemLoaded)
        prefetchedState.value = if (loaded.isEmpty()) null else loaded.first()..loaded.last()
    }

    private val expandedState = MutableStateFlow<Set<String>>(emptySet())

    /** The rows opened to show their copies at each source. */
    val expandedKeys: StateFlow<Set<String>> = expandedState.asStateFlow()

    /** Opens the row [editKey], or closes it when it is open. */
    fun toggleExpanded(editKey: String) = expandedState.update { if (editKey in it) it - editKey else it + editKey }

    /** The pages of the selected tracks at their sources (of [primaryTrack] when it is the only one), a line each. */
    suspend fun resolveSelectionLink(selectedTrackIds: Set<Long>, primaryTrack: Track2): String =
        resolveTracks(selectedTrackIds.ifEmpty { setOf(primaryTrack.id) }, listOf(primaryTrack))
            .mapNotNull { track -> track.sources.firstNotNullOfOrNull(ExternalPlaybackLauncher::urlFor) }
            .joinToString("\n")

    /**
     * How many times the tracks [selectedIds] stand in the open playlist ([track]'s one occurrence
     * when the menu opened on [trackLink]); outside a playlist, how many tracks they are.
     */
    suspend fun loadTrackOccurrences(track: Track2, trackLink: TrackLink?, selectedIds: Set<Long>): Int {
        val tag = (scopeState.value as? TrackScope.PlaylistScope)?.tag ?: return selectedIds.size
        if (trackLink != null) return 1
        return resolveTracks(selectedIds, listOf(track)).sumOf { selected ->
            selected.playlistPositions
                .filter { it.playlistTagSource == tag.source.source && it.playlistTagId == tag.id }
                .sumOf { it.positions.size }
                .coerceAtLeast(1)
        }
    }

    /** The selected tracks: the loaded rows among [loaded], the others read from the library. */
    suspend fun resolveTracks(ids: Set<Long>, loaded: List<Track2>): List<Track2> = labeler.resolveTracks(ids, loaded)

    /** "Artists - Title" of [track], or one such line for each selected track when several are. */
    suspend fun buildSelectedLabel(selectedIds: Set<Long>, track: Track2): String = labeler.buildTrackLabel(selectedIds, track)

    /** What the library menu offers for [track]: showing it again among the hidden tracks, else hiding it. */
    fun availableActions(track: Track2): List<LibraryAction> =
        if (scopeState.value == TrackScope.HiddenTracks) {
            listOf(TrackLibraryActionOption(TrackLibraryAction.ShowInLibrary, "Show in Library", setOf(track.id)))
        } else {
            listOf(TrackLibraryActionOption(TrackLibraryAction.HideInLibrary, "Hide in Library", setOf(track.id)))
        }

    /** Hides [action]'s tracks (or [track] when it names none) from the library, or shows them again. */
    suspend fun applyAction(track: Track2, action: LibraryAction) {
        val ids = action.trackIds.ifEmpty { setOf(track.id) }
        val hidden = action.action != TrackLibraryAction.ShowInLibrary
        libraryRepository.setTracksHidden(ids, hidden).onRight {
            onClearSelection()
            resetPagination()
        }
    }

    suspend fun handleLibraryAction(track: Track, action: LibraryAction) = applyAction(track.track, action)

    /** The filter of [scope]'s tracks that [filter] keeps and whose title, artists or album hold [query]. */
    fun buildFilterNode(scope: TrackScope, query: String = debouncedQuery.value, filter: FilterNode = filterState.predicate.value): FilterNode {
        val search = query.trim().takeIf { it.isNotEmpty() }?.let { text ->
            AndFilter(listOf("title", "artist", "album").map { ContainsNode(it, text) }, LogicalOperator.Or)
        }
        return AndFilter(listOfNotNull(scopeFilter(scope), search, filter))
    }

    private fun scopeFilter(scope: TrackScope): FilterNode? = when (scope) {
        TrackScope.AllSources -> null
        TrackScope.HiddenTracks -> EqualsNode("tracks", TrackShowFilterValue.HiddenOnly.value)
        is TrackScope.PlaylistScope -> AnyTagFilter("tags", listOf(TagKeys.keyOf(scope.tag)))
        // A list's key as child narrows the source to that list; other children show the whole source.
        is TrackScope.SourceScope -> scope.childKey?.let { key -> listKeyOf(key) }?.let { AnyTagFilter("tags", listOf(it)) }
            ?: AnyTagFilter("sources", if (scope.sourceName == SourceKeys.FILES) SourceType.entries.filter { it.isFile }.map { it.name } else listOf(scope.sourceName))
        // Captured tracks are not kept by this library yet, so the scope finds none.
        is TrackScope.CapturedScope -> AndFilter(emptyList(), LogicalOperator.Or)
    }

    private fun listKeyOf(childKey: String): String? = when {
        childKey.startsWith("source-child:playlist:") -> childKey.removePrefix("source-child:playlist:")
        childKey.startsWith("source-child:tag:") -> childKey.removePrefix("source-child:tag:")
        childKey.startsWith("source-child:") -> null
        else -> childKey
    }

    private companion object {
        const val SEARCH_DEBOUNCE_MS = 250L
    }
}

/** No observer given: the library's tracks are read once. */
private object NoSourceObserver : SourceObserver {
    override fun observe(key: String): Flow<Long> = flowOf(0L)
    override fun observe(topics: Set<DataTopic>): Flow<Long> = flowOf(0L)
    override fun version(key: String): Long = 0L
}

/** The selection's saved filter and source, as the scope's view state reads them. */
class TrackScopeSettings(private val selection: StateFlow<CombinedSelectionState>) {
    fun observeDisplaySettings(): Flow<SavedFilter?> = selection.map { it.currentFilter }

    fun observeSortSettings(): Flow<String?> = selection.map { it.selectedSourceName }
}

/** The library's lists, as the scope's view state reads them. */
class TrackScopeLists(private val tags: StateFlow<List<Tag>>) {
    fun observeSelection(): Flow<List<Tag>> = tags
}

/** The tracks screen's view model under the name the library's lifted pieces give it. */
typealias TracksScreenViewModel = TrackListViewModel
