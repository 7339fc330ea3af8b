package com.velnoro.planner.ui.screens.graph

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.SettingKeys
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.DefaultFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.p3.domain.filtering.orEmpty
import com.velnoro.p3.ui.filterstate.FilterStateHolder
import com.velnoro.p3.ui.screens.graph.controllers.GraphAnalytics
import com.velnoro.p3.ui.screens.graph.controllers.PlaybackState
import com.velnoro.p3.ui.screens.graph.controllers.SelectionState
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistSelectionHolder
import com.velnoro.p3.ui.screens.tracks.presets.FilterRowFactory
import com.velnoro.p3.ui.screens.tracks.presets.FilterStateStore
import com.velnoro.p3.ui.screens.tracks.presets.seedExamplePresets
import com.velnoro.p3.ui.screens.tracks.sidebar.SidebarState
import com.velnoro.p3.ui.screens.tracks.sidebar.SourceListViewModel
import com.velnoro.p3.ui.screens.tracks.sidebar.folderChildKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * View model for the graph screen.
 *
 * ## Responsibilities
 * - Loads the list of [SavedFilter] entries shown in the FilterBar into the UI state.
 * - Resolves the current [FilterNode] from the saved filter, sidebar and playlist selection,
 *   loads the matching tracks and builds the [GraphScreenUiState].
 * - Persists filter changes (including perspective state) to the repository and
 *   refreshes the in-memory list so UI state stays in sync.
 */
class GraphViewModel(
    internal val trackRepository: TagRepository,
    private val filterConverter: FilterStateHolder,
    private val trackQuery: FilterRepository,
    sourceRepository: SourceRepository,
    analyticsTracker: AnalyticsTracker,
    private val preferencesRepository: PreferencesRepository?,
    accountSession: GraphController?,
    private val filterState: SourceListViewModel,
    private val playlistState: PlaylistSelectionHolder,
    private val trackListStore: FilterStateStore,
    private val settingsRepository: SourceObserver
) {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the other collectors. All work
     * runs on the main dispatcher, so writes to loadJob and currentFilter stay on one thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val graphAnalytics = GraphAnalytics(analyticsTracker)
    private val selectionState = SelectionState()
    private val playbackState = PlaybackState(accountSession)
    /**
     * Job of the ongoing track load.
     * Cancelled before a new load starts when the filter changes.
     */
    private var loadJob: Job? = null

    /**
     * The filter currently applied to tracks.
     */
    private var currentFilter: FilterNode? = null
    internal val availableFilters = MutableStateFlow<List<SavedFilter>>(emptyList())
    private val defaultFilter =
        trackListStore
            .filter
    private val searchText = trackListStore.search
    internal val selectedTags = MutableStateFlow<List<Tag>>(emptyList())
    private val tracks =
        MutableStateFlow<List<Track2>>(
            emptyList()
        )

    // State for tags that exist on filtered tracks (for suggestions)
    private val tagSuggestions =
        MutableStateFlow<List<Tag>>(emptyList())

    // Backing state for the active filter; exposed via [getFilter].
    internal val filterFlow = MutableStateFlow<FilterNode?>(null)
    private val filter = filterFlow.asStateFlow()
    private val hasTracksFlow =
        MutableStateFlow<Boolean?>(null)

    private val isLoading = MutableStateFlow(true)
    /**
     * Eager sharing starts collection at construction, so the sidebar and the UI state get values
     * before any subscriber attaches.
     */
    private val libraryFolderNames =
        sourceRepository
            .observeUserFacingInstances()
            .map { instances -> instances.map { it.name } }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val sources =
        sourceRepository
            .observeAll()
            .stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val folders =
        sources
            .transformLatest { srcs ->
                val mediaSystemIds = srcs.mapNotNull { it.mediaSystemFolderId }
                // Without any media-system folder ids, an empty list is emitted and the repository
                // is not queried. transformLatest drops the previous folder subscription whenever
                // the sources change.
                if (mediaSystemIds.isEmpty()) {
                    emit(emptyList<LibraryFolder>())
                } else {
                    emitAll(sourceRepository.observeFolders(mediaSystemIds))
                }
            }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Sidebar state built from the shared source list selection
    private val trackListViewModel: SidebarState =
        SidebarState(
            filterState,
            libraryFolderNames,
            selectedTags,
            folders,
            availableFilters,
            scope = scope
        )
    private val trackListState =
        trackListViewModel.state
    /**
     * This holds the filter used while a sidebar folder key is selected: the lists in that folder.
     * It is null for any other key.
     */
    private val pendingFilter =
        combine(filterState.secondary, folders, selectedTags) { key, sourceFolders, tags ->
            sourceFolders.firstOrNull { key == folderChildKey(SourceKeys.keyOf(it.source), it.idAtSource) }
                ?.let { folder ->
                    val lists = tags.filter {
                        it.source.source.id == folder.source.id && it.parentFolderIdAtSource == folder.idAtSource
                    }
                    filterConverter.predicateFromRows(
                        FilterRowFactory.libraryFolderFilter(folder.source, folder.name, key!!, folder.kind, lists)
                    )
                }
        }

    // Combined UI state for the graph screen
    val uiState =
        combine(
            availableFilters,
            defaultFilter,
            searchText,
            selectedTags,
            tracks,
            tagSuggestions,
            hasTracksFlow,
            isLoading,
            libraryFolderNames,
            filterState.query,
            filterState.secondary,
            filterState.selection,
            playlistState.selectedTag
        ) { values: Array<*> ->
            val filters = values[0] as List<SavedFilter>
            // The index casts must follow the argument order of combine above. Reordering the
            // flows without updating the indices fails with a ClassCastException at runtime.
            val currentFilter = values[1] as SavedFilter?
            val searchText = values[2] as String?
            val selectedTagsList = values[3] as List<Tag>
            val tracksList = values[4] as List<Track2>
            val tagSuggestionsList = values[5] as List<Tag>
            val hasTracks = values[6] as Boolean?
            val isLoading = values[7] as Boolean
            val libraryFolderNames = values[8] as List<String>
            val trackListSelectedSource = values[9] as String?
            val trackListSelectedFolderKey = values[10] as String?
            val trackListQuery = values[11] as Set<String>
            val trackListSelectedTag = values[12] as Tag?

            GraphScreenUiState(
                savedFilters = filters,
                currentFilter = currentFilter,
                currentFilterTitle = searchText,
                allTags = selectedTagsList,
                filteredTracks = tracksList,
                filteredTags = tagSuggestionsList,
                isLoading = isLoading,
                hasAnyTracksInDb = hasTracks,
                sourceNames = libraryFolderNames,
                // Current sidebar and playlist selection
                expandedSourceNames = trackListQuery,
                selectedSourceName = trackListSelectedSource,
                selectedSourceChildKey = trackListSelectedFolderKey,
                selectedPlaylistTag = trackListSelectedTag
            )
        }.stateIn(scope, SharingStarted.Eagerly, GraphScreenUiState())

    init {
        // Load saved filters from the database whenever the repository emits updates.
        scope.launch {
            // An empty emission is ignored, so the list keeps its last non-empty value instead of
            // flashing empty.
            trackQuery.observeSavedFilters().collect { filters ->
                if (filters.isNotEmpty()) {
                    availableFilters.value = filters
                }
            }
        }

        // Seed example filters, then perform an initial fetch.
        scope.launch { loadSavedFilters() }

        // Watch for perspective state changes and save the matching SavedFilter
        scope.launch {
            // Any change in the perspective state or in the saved-filter list re-runs the match.
            // Only the first saved filter with the same content is taken, and its payload is
            // replaced by the raw perspective state.
            combine(
                filterConverter.state,
                availableFilters
            ) { perspectiveState, filters ->
                // Find matching filter in available filters
                filters.firstOrNull { saved ->
                    TrackListPredicate.isSameContent(saved, perspectiveState)
                }?.copy(payload = perspectiveState.raw)
            }.collect { filterToSave ->
                if (filterToSave != null) {
                    try {
                        // Update available filters list immediately
                        val currentList = availableFilters.value.toMutableList()
                        // A match comes from this same list, so the id is normally found. If the
                        // list changed in between and the id is gone, the list is republished
                        // unchanged but the upsert below still runs.
                        val index = currentList.indexOfFirst { it.id == filterToSave.id }
                        if (index >= 0) {
                            currentList[index] = filterToSave
                        }
                        availableFilters.value = currentList

                        // Save to database
                        trackQuery.upsertFilter(filterToSave.label, filterToSave.payload.orEmpty())
                    } catch (e: Exception) {
                        // A failed save is only logged. The in-memory list may already hold the
                        // new payload, so it can differ from the database until the next emission.
                        viewModel().warn("GraphScreenViewModel") { "Failed to update perspective in DB: ${e.message}" }
                    }
                }
            }
        }

        // Load all tags on startup
        scope.launch {
            trackRepository
                .getRankedTags()
                .collect { tags ->
                    selectedTags.value = tags
                }
        }
        // Probe whether any tracks exist at all, for richer empty-state messaging.
        scope.launch { hasTracksFlow.value = runCatching { trackRepository.hasAnyTracks() }.getOrNull() }

        // Rebuild the filter when the saved filter, tags, sidebar selection,
        // active playlist or pending filter changes
        scope.launch {
            combine(
                defaultFilter,
                selectedTags,
                filterState.query,
                filterState.secondary,
                playlistState.selectedTag,
                pendingFilter
            ) { values ->
                // Resolve filter from playlist or sidebar
                resolveFilter(
                    savedFilter = values[0] as SavedFilter?,
                    tags = values[1] as List<Tag>,
                    source = values[2] as String?,
                    tagKey = values[3] as String?,
                    activePlaylistTag = values[4] as Tag?,
                    pending = values[5] as FilterNode?
                )
            }.distinctUntilChanged().collect { resolvedFilter ->
                filterFlow.value = resolvedFilter
            }
        }

        // Observe the filter, the tick interval setting and track presence.
        // When any changes, reload tracks in a new job.
        scope.launch {
            // The tick interval value is unused but kept in the combine so that a change to it
            // triggers a reload. When hasTracksFlow is resolved from null, the load also re-runs.
            combine(
                filter,
                settingsRepository.observe(SettingKeys.TickInterval.key()),
                hasTracksFlow
            ) { filter, tick, hasTracks -> Triple(filter, tick, hasTracks) }
                .collect { (filter, _, _) ->
                    loadJob?.cancel()
                    // The previous job is cancelled before the new one starts, so a slow earlier
                    // load cannot overwrite tracks from a newer filter. The cancelled load may
                    // leave isLoading true until the new load sets it again.
                    currentFilter = filter
                    loadJob = scope.launch { loadTracks(filter) }
                }
        }
    }

    /**
     * Returns a StateFlow of the current filter.
     */
    fun getFilter(): StateFlow<FilterNode?> = filter

    /**
     * Checks if playback is currently active.
     */
    fun isPlaying(): Boolean = playbackState.available

    /**
     * Load tracks matching the given filter using Arrow Either error handling.
     * Also fetches tags that exist on those tracks for user suggestions.
     */
    private suspend fun loadTracks(filter: FilterNode?) {
        // Tracks and suggestions are cleared first, so a failed load shows empty lists rather than
        // results from the previous filter.
        isLoading.value = true
        tracks.value = emptyList()
        tagSuggestions.value = emptyList()

        // Fall back to an empty AND filter when the given filter is empty
        val effectiveFilter = FilterNormalizer.nullIfEmpty(filter) ?: AndFilter(emptyList(), LogicalOperator.AND)

        val tracksEither = trackRepository.getAllTracks(effectiveFilter)

        when (tracksEither) {
            is Either.Right -> {
                tracks.value = tracksEither.value
                // Load tags that exist on the filtered tracks
                val tagsEither = trackRepository.getTagsForTracksMatchingFilter(effectiveFilter)
                // A failure to load suggestions does not fail the load; it only yields no
                // suggestions.
                tagSuggestions.value = tagsEither.getOrNull() ?: emptyList()
                viewModel().debug("GraphScreenViewModel") {
                    "Loaded ${tracksEither.value.size} tracks with filter: $filter"
                }
            }

            is Either.Left -> {
                // A load error is logged at info level only, and the UI sees an empty, non-loading
                // state.
                viewModel().info("GraphScreenViewModel") {
                    "Error loading tracks: ${tracksEither.value}"
                }
                // Tracks and tag suggestions stay empty
            }
        }
        isLoading.value = false
    }

    /**
     * Resolves the FilterNode based on the priority order:
     * 1. Active playlist tag from PlaylistSelectionHolder
     * 2. Sidebar tag key (a folder key keeps the pending filter)
     * 3. Sidebar source selection
     * 4. Saved filter, unless it is empty or the default filter
     */
    internal fun resolveFilter(
        savedFilter: SavedFilter?,
        tags: List<Tag>,
        source: String?,
        tagKey: String?,
        activePlaylistTag: Tag?,
        pending: FilterNode?
    ): FilterNode? {
        // When set, the playlist is the program context
        if (activePlaylistTag != null) {
            // A playlist tag overrides the tag key, the source and the saved filter, even when
            // those are set.
            return filterConverter.predicateFromRows(
                FilterRowFactory.playlistFilter(activePlaylistTag)
            )
        }

        if (tagKey != null) {
            // A sidebar folder key never resolves to a tag, so the pending filter is kept
            // unchanged; this check must run before the tag lookup below.
            if (tagKey.startsWith("source-child:folder:")) {
                return pending
            }
            // If no ranked tag matches the key, resolution falls through to the source and then to
            // the saved filter.
            tags.find { TagKeys.key(it) == tagKey }?.let {
                return filterConverter.predicateFromRows(
                    FilterRowFactory.tagFilter(it)
                )
            }
        }

        if (source != null) {
            return filterConverter.predicateFromRows(
                FilterRowFactory.sourceFilter(source)
            )
        }

        // The default filter is matched by label, so it resolves to null the same way an empty
        // filter does. The track load then uses an empty AND filter.
        if (savedFilter != null && !savedFilter.isEmpty() && savedFilter.label() != DefaultFilter.label()) {
            // A saved filter without a payload yields no filter at all rather than an error.
            val payload = savedFilter.payload() ?: return null
            return filterConverter.predicateFromPayload(payload, tags)
        }

        return null
    }

    /**
     * Loads saved filters from repository and ensures default/example filters exist.
     */
    private suspend fun loadSavedFilters() {
        try {
            // Seeding runs before the first fetch, so the initial list already contains the
            // example presets. With reset false, existing presets are kept.
            seedExamplePresets(
                filterStore = trackQuery,
                repository = preferencesRepository,
                includeSourceExamples = true,
                analyze = { trackRepository.getTrackAttributePresence() }
            )
            val filters = trackQuery.fetchSavedFilters()
            availableFilters.value = filters
        } catch (e: Exception) {
            // Errors while seeding or fetching are logged, and availableFilters keeps whatever the
            // observer has set.
            viewModel().error("GraphScreenViewModel", e) { "Error loading saved filters: ${e.message}" }
        }
    }
}
