package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Library in-Search content handed to the Search body: the model, its callbacks
 * and the track-row renderer.
 */
internal class CompactLibrarySearchArgs(
    val searchModel: CompactLibrarySearchUiModel,
    val onQueryChanged: (String) -> Unit,
    val onFilterChanged: (CompactLibrarySearchFilter) -> Unit,
    val onSeeAllLists: (String) -> Unit,
    val onSeeAllTracks: (String) -> Unit,
    /** Renders one track row for a library-track id. */
    val trackRowContent: @Composable (id: String, modifier: Modifier) -> Unit,
    /**
     * Opens a source surface from a sources row; may be null.
     */
    val onSourceClick: ((id: String) -> Unit)?,
)
