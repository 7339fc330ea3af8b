/*
 * Holds the library's scope, view and track selection; defaults are scope "source:all", Table
 * view, and no selection.
 */
package com.velnoro.app.ui.shell.library

data class LibraryState(
    val selectedScopeItemId: String = "source:all",
    val scopeSelectionRevision: Long = 0L,
    val visualization: LibraryVisualization = LibraryVisualization.Table,
    val selectedTrackIds: Set<Long> = emptySet(),
    val lastSelectedTrackId: Long? = null,
)
