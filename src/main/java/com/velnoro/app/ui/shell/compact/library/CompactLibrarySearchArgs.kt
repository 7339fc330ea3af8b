package com.velnoro.app.ui.shell.compact.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Library in-Search content handed to the Search body: the model, its callbacks
 * and the track-row renderer.
 */
class CompactLibrarySearchArgs(
    val uiModel: CompactLibrarySearchUiModel,
    val onQueryChange: (String) -> Unit,
    val onFilterChange: (CompactLibrarySearchFilter) -> Unit,
    /** Opens a found library track, by its row key. */
    val onTrack: (String) -> Unit,
    /** Plays or pauses a found library track, by its row key. */
    val onTogglePlay: (String) -> Unit,
    /** Renders one track row's artwork for a row key. */
    val content: @Composable (id: String, modifier: Modifier) -> Unit,
    val onCopyTrackId: ((String) -> Unit)? = null,
    /**
     * Opens a source surface from a sources row; may be null.
     */
    val onSourceClick: ((id: String) -> Unit)? = null,
)
