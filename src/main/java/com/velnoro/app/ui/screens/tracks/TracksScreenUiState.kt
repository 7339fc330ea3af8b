/*
 * Gathers every value the tracks screen renders into one immutable data class, so an update means
 * building a new instance, for example with copy(). Its defaults describe a screen with no query,
 * selection, filters, tags or columns.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TrackAttributePresence
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.sort.SortState

/**
 * hasAnyTracksInDb defaults to null rather than false, so a state built from defaults holds
 * neither answer; trackAttributePresence starts with all four flags false, and only
 * filterExposureRevision is left unset by TracksScreenStateFactory.buildUiState.
 */
data class TracksScreenUiState(
    val searchQuery: String = "",
    val debouncedQuery: String = "",
    val sortState: SortState = SortState(),
    val combinedFilter: FilterNode? = null,
    val queryStats: String = "",
    val selectedTrackIds: Set<Long> = emptySet(),
    val selectedPlaylistOccurrenceKeys: Set<PlaylistItemKey> = emptySet(),
    val savedFilters: List<SavedFilter> = emptyList(),
    val currentFilter: SavedFilter? = null,
    val currentFilterTitle: String? = null,
    val allTags: List<Tag> = emptyList(),
    val columnSpecs: List<ColumnSpec> = emptyList(),
    val hasAnyTracksInDb: Boolean? = null,
    val trackAttributePresence: TrackAttributePresence = TrackAttributePresence(false, false, false, false),
    val searchPhaseState: SearchPhaseState = SearchPhaseState(),
    val canCreatePlaylists: Boolean = false,
    val filterSourceNames: List<String> = emptyList(),
    val selectedSourceName: String? = null,
    val selectedSourceChildKey: String? = null,
    val expandedSourceNames: Set<String> = emptySet(),
    val hasActiveFilters: Boolean = false,
    val isFilterDirty: Boolean = false,
    val canSaveFilter: Boolean = false,
    val canResetFilter: Boolean = false,
    val canOverwriteCurrentFilter: Boolean = false,
    val filterExposureRevision: Int = 0,
)
