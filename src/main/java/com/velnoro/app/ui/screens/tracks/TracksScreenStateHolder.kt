/*
 * Derives the tracks screen's UI states from many input StateFlows, each kept as a StateFlow with
 * a default initial value. Every derived flow starts eagerly in the given scope, so collection
 * begins at construction and lasts until that scope is cancelled. A few intermediate flows
 * (toolbarState, sortState and selectionState, plus hasTracks) are built first and then reused as
 * inputs to statsState, the private header flow and screenState. Any change upstream therefore
 * ripples through two layers of combine. StateFlow drops values equal to the previous one, so only
 * real changes reach the later layers.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.screens.tracks.presets.FilterButtonState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Holds no mutable state of its own; every public member is a derived StateFlow. Because all of
 * them use SharingStarted.Eagerly, they recompute even while no screen collects them.
 */
class TracksScreenStateHolder(
    tagRepository: TagRepository,
    sourceObserver: SourceObserver,

    trackAttributePresenceFlow: StateFlow<TrackAttributePresence?>,
    searchQueryFlow: StateFlow<String>,
    debouncedQueryFlow: StateFlow<String>,
    sortStateFlow: StateFlow<SortState>,
    combinedFilterFlow: StateFlow<FilterNode>,
    queryStatsFlow: StateFlow<String>,

    selectedTrackIdsFlow: StateFlow<Set<Long>>,
    selectedPlaylistOccurrenceKeysFlow: StateFlow<Set<PlaylistItemKey>>,
    savedFiltersFlow: StateFlow<List<SavedFilter>>,
    selectionStateFlow: StateFlow<CombinedSelectionState>,
    tagsFlow: StateFlow<List<Tag>>,
    sourceInfosFlow: StateFlow<List<SourceInfo>>,
    contextPendingChangesFlow: StateFlow<ContextPendingChanges>,
    contextBadgeAvailabilityFlow: StateFlow<ContextBadgeAvailability?>,
    libraryFoldersFlow: StateFlow<List<LibraryFolder>>,
    columnSpecsFlow: StateFlow<List<ColumnSpec>>,
    searchPhaseStateFlow: StateFlow<SearchPhaseState>,
    canCreatePlaylistsFlow: StateFlow<Boolean>,
    filterSourceNamesFlow: StateFlow<List<String>>,
    filterButtonStateFlow: StateFlow<FilterButtonState>,
    expandedSourceNamesFlow: StateFlow<Set<String>>,
    scope: CoroutineScope
) {

    /**
     * Recomputes whether any tracks exist each time the observer emits for the TRACKS topic. A
     * failing repository call yields null instead of ending the flow, so null means unknown both
     * before the first result and after an error.
     */
    private val hasTracks = sourceObserver.observe(setOf(DataTopic.TRACKS))
        .map { runCatching { tagRepository.hasAnyTracks() }.getOrNull() }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Bundles the raw and debounced query together with the filter, stats and search phase. The UI
     * can then show typed text at once while results follow the debounced value.
     */
    val toolbarState = combine(
        searchQueryFlow,
        debouncedQueryFlow,
        combinedFilterFlow,
        queryStatsFlow,
        searchPhaseStateFlow
    ) { searchQuery, debouncedQuery, combinedFilter, queryStats, searchPhase ->
        TracksSearchState(
            searchQuery = searchQuery,
            debouncedQuery = debouncedQuery,
            combinedFilter = combinedFilter,
            queryStats = queryStats,
            searchPhaseState = searchPhase
        )
    }.stateIn(scope, SharingStarted.Eagerly, TracksSearchState())

    /**
     * Copies only four fields out of the combined selection state and pairs them with the two
     * selected-item sets.
     */
    val summaryState = combine(
        selectedTrackIdsFlow,
        selectedPlaylistOccurrenceKeysFlow,
        selectionStateFlow
    ) { selectedIds, selectedOccurrenceKeys, selection ->
        TracksSelectionUiState(
            selectedTrackIds = selectedIds,
            selectedPlaylistOccurrenceKeys = selectedOccurrenceKeys,
            currentFilter = selection.currentFilter,
            currentFilterTitle = selection.currentFilterTitle,
            selectedSourceName = selection.selectedSourceName,
            selectedSourceChildKey = selection.selectedSourceChildKey
        )
    }.stateIn(scope, SharingStarted.Eagerly, TracksSelectionUiState())

    /**
     * Nine sources exceed the typed combine overloads, so the array form is used and values are
     * cast by position. The index order must match both the argument order above and the
     * constructor parameter order. Reordering either list causes wrong values or a
     * ClassCastException. Generic casts are unchecked, so only the raw collection type is
     * verified.
     */
    val tracksState = combine(
        savedFiltersFlow,
        tagsFlow,
        sourceInfosFlow,
        contextPendingChangesFlow,
        contextBadgeAvailabilityFlow,
        hasTracks,
        filterSourceNamesFlow,
        canCreatePlaylistsFlow,
        expandedSourceNamesFlow
    ) { values ->
        @Suppress("UNCHECKED_CAST")
        TracksCatalogMetaState(
            values[0] as List<SavedFilter>,
            values[1] as List<Tag>,
            values[2] as List<SourceInfo>,
            values[3] as ContextPendingChanges,
            values[4] as ContextBadgeAvailability?,
            values[5] as Boolean?,
            values[6] as List<String>,
            values[7] as Boolean,
            values[8] as Set<String>
        )
    }.stateIn(scope, SharingStarted.Eagerly, TracksCatalogMetaState())

    /**
     * A null attribute presence is replaced with the default TracksColumnState's value. That
     * builds a throwaway default instance on each null emission.
     */
    val sortState = combine(
        sortStateFlow,
        columnSpecsFlow,
        trackAttributePresenceFlow
    ) { sort, columnSpecs, presence ->
        TracksColumnState(
            sortState = sort,
            columnSpecs = columnSpecs,
            trackAttributePresence = presence ?: TracksColumnState().trackAttributePresence
        )
    }.stateIn(scope, SharingStarted.Eagerly, TracksColumnState())

    /**
     * Maps the filter button state to five flags, passed by position in the constructor's order.
     */
    val selectionState = filterButtonStateFlow
        .map { state ->
            TracksFilterToolbarUiState(
                state.hasActiveFilters,
                state.isFilterDirty,
                state.canSaveFilter,
                state.canResetFilter,
                state.canOverwriteCurrentFilter
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, TracksFilterToolbarUiState())

    /**
     * Mixes already-derived flows with raw selection sets and hasTracks. It uses the six-input
     * array form and casts by index, so the order rule from tracksState applies here too.
     */
    val statsState = combine(
        toolbarState,
        selectedTrackIdsFlow,
        selectedPlaylistOccurrenceKeysFlow,
        sortState,
        selectionState,
        hasTracks
    ) { values ->
        val toolbar = values[0] as TracksSearchState
        // Typed as Set<*> because only the size is read, which avoids an unchecked generic cast.
        val selectedIds = values[1] as Set<*>
        val selectedOccurrenceKeys = values[2] as Set<*>
        val columns = values[3] as TracksColumnState
        val filterToolbar = values[4] as TracksFilterToolbarUiState
        // Stays nullable so the table body can tell an unknown or failed track check apart from a
        // confirmed empty library.
        val tracksPresent = values[5] as Boolean?
        TracksTableBodyUiState(
            toolbar.searchQuery,
            toolbar.debouncedQuery,
            toolbar.combinedFilter,
            columns.sortState,
            selectedIds.size,
            selectedOccurrenceKeys.size,
            tracksPresent,
            toolbar.searchPhaseState,
            filterToolbar.hasActiveFilters,
            filterToolbar.isFilterDirty
        )
    }.stateIn(scope, SharingStarted.Eagerly, TracksTableBodyUiState())

    // Not exposed, but still collected eagerly in the given scope.
    private val uiState: StateFlow<TracksTableHeaderUiState> = combine(
        toolbarState,
        selectionStateFlow,
        selectionState,
        tagsFlow,
        libraryFoldersFlow
    ) { toolbar, selection, filterToolbar, tags, folders ->
        TracksTableHeaderUiState(
            TracksScreenStateFactory.sectionTitle(
                selection.selectedScope,
                selection.currentFilter,
                selection.selectedSourceName,
                tags,
                folders
            ),
            toolbar.searchQuery,
            toolbar.searchPhaseState.isSearching,
            selection.currentFilter?.id,
            selection.currentFilter?.isBuiltIn ?: true,
            selection.selectedSourceName,
            selection.selectedSourceChildKey,
            filterToolbar.canSaveFilter,
            filterToolbar.canResetFilter,
            filterToolbar.canOverwriteCurrentFilter
        )
    }.stateIn(scope, SharingStarted.Eagerly, TracksTableHeaderUiState())

    /**
     * Feeds the five derived states into the factory's builder. Because the inputs are StateFlows
     * that skip equal values, the builder reruns only when one of them actually changes.
     */
    val screenState = combine(
        toolbarState,
        summaryState,
        tracksState,
        sortState,
        selectionState
    ) { toolbar, summary, tracks, sort, filterToolbar ->
        TracksScreenStateFactory.buildUiState(toolbar, summary, tracks, sort, filterToolbar)
    }.stateIn(scope, SharingStarted.Eagerly, TracksScreenUiState())

}
