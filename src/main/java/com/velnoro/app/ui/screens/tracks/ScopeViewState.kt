package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.data.preferences.ColumnSpec

/**
 * Aggregate state for the selected Tracks viewer scope.
 *
 * @property scope identifies which source or general content area is selected.
 * @property columns ordered list of columns for this scope.
 * @property header aggregate header/table metadata.
 * @property content what should be rendered below the table header.
 * @property isReady true once the state is ready for display.
 */
data class ScopeViewState(
    val scope: TrackScope = TrackScope.AllSources,
    val columns: List<ColumnSpec> = emptyList(),
    val header: TracksTableHeaderUiState = TracksTableHeaderUiState(),
    val content: TracksContent = TracksContent.EmptyContent,
    val isReady: Boolean = true,
)

/** A scope's header, as [GroupMapFlow] passes it on. */
typealias SourceItem2 = TracksTableHeaderUiState
