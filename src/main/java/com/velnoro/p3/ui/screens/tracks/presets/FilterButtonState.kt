package com.velnoro.p3.ui.screens.tracks.presets

/** What the filter button offers for the rows in the bar, against the saved filter they came from. */
data class FilterButtonState(
    val hasActiveFilters: Boolean,
    val isFilterDirty: Boolean,
    val canSaveFilter: Boolean,
    val canResetFilter: Boolean,
    val canOverwriteCurrentFilter: Boolean,
)
