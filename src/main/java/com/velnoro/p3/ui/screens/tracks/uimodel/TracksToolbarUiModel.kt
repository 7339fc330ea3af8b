/*
 * Holds the labels and filter-button states that the tracks toolbar displays. @Immutable lets
 * Compose treat instances as stable across recompositions.
 */
package com.velnoro.p3.ui.screens.tracks.uimodel

import androidx.compose.runtime.Immutable

@Immutable
data class TracksToolbarUiModel(
    val trackCountLabel: String,
    val totalDurationLabel: String,
    val totalSizeLabel: String?,
    val linkedPlaylistName: String?,
    val syncPlaylistEnabled: Boolean,
    val hasActiveFilters: Boolean,
    val isFilterDirty: Boolean,
    val canSaveFilter: Boolean,
    val canResetFilter: Boolean,
    val canOverwriteCurrentFilter: Boolean,
)
