/*
 * Immutable snapshot of the graph screen, holding saved filters, tags, filtered tracks and source
 * selection, with defaults that describe a screen still loading.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.filtering.SavedFilter

/**
 * hasAnyTracksInDb defaults to null, a third state beside true and false, while isLoading starts
 * true.
 */
data class GraphScreenUiState(
    val savedFilters: List<SavedFilter> = emptyList(),
    val currentFilter: SavedFilter? = null,
    val currentFilterTitle: String? = null,
    val allTags: List<Tag> = emptyList(),
    val filteredTracks: List<Track2> = emptyList(),
    val filteredTags: List<Tag> = emptyList(),
    val hasAnyTracksInDb: Boolean? = null,
    val isLoading: Boolean = true,
    val sourceNames: List<String> = emptyList(),
    val selectedSourceName: String? = null,
    val selectedSourceChildKey: String? = null,
    val expandedSourceNames: Set<String> = emptySet(),
    val selectedPlaylistTag: Tag? = null,
)
