/*
 * Bundles five filter-toolbar booleans; each defaults to false when left unset.
 */
package com.velnoro.app.ui.screens.tracks

data class TracksFilterToolbarUiState(
    val hasActiveFilters: Boolean = false,
    val isFilterDirty: Boolean = false,
    val canSaveFilter: Boolean = false,
    val canResetFilter: Boolean = false,
    val canOverwriteCurrentFilter: Boolean = false,
)
