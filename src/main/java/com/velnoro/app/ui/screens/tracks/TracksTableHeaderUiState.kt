/*
 * Immutable state for the tracks table header: title, search text and progress, the active saved
 * filter and source, and which filter actions are enabled.
 */
package com.velnoro.app.ui.screens.tracks

/**
 * Defaults describe an idle header with no search, no saved filter id or source, the
 * default-filter flag set, and every filter action disabled.
 */
data class TracksTableHeaderUiState(
    val title: String = "Library",
    val searchQuery: String = "",
    val isSearchInProgress: Boolean = false,
    val currentSavedFilterId: String? = null,
    val currentSavedFilterIsDefault: Boolean = true,
    val selectedSourceName: String? = null,
    val selectedSourceChildKey: String? = null,
    val canSaveFilter: Boolean = false,
    val canResetFilter: Boolean = false,
    val canOverwriteCurrentFilter: Boolean = false
)
