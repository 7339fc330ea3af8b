package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter

/**
 * The active saved filter together with the selected source scope and, optionally,
 * one of its playlists, and the search text. A null [currentFilter] means no saved filter is active.
 */
data class CombinedSelectionState(
    val currentFilter: SavedFilter? = null,
    val currentFilterTitle: String? = null,
    val selectedScope: TrackScope = TrackScope.AllSources,
    val selectedSourceName: String? = null,
    val selectedSourceChildKey: String? = null,
    val selectedPlaylistTag: Tag? = null,
    val searchQuery: String = "",
)
