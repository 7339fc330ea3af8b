/*
 * Holds what the tracks screen has selected: track ids, playlist occurrences, the saved filter
 * with its title, and the source.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.filtering.SavedFilter

/**
 * The defaults mean nothing is selected and no filter or source is applied.
 */
data class TracksSelectionUiState(
    val selectedTrackIds: Set<Long> = emptySet(),
    val selectedPlaylistOccurrenceKeys: Set<PlaylistItemKey> = emptySet(),
    val currentFilter: SavedFilter? = null,
    val currentFilterTitle: String? = null,
    val selectedSourceName: String? = null,
    val selectedSourceChildKey: String? = null,
)
