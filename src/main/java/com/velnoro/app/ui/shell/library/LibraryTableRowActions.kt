package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset

/**
 * Action callbacks for a [LibraryTableRow]. Grouped so a row takes one stable argument rather than
 * many individual lambdas. Callbacks carry the cursor position (in the row's own coordinates) so the
 * page can anchor the corresponding menu there.
 */
@Stable
data class LibraryTableRowActions(
    val onClick: (shift: Boolean, ctrl: Boolean) -> Unit = { _, _ -> },
    val onDoubleClick: () -> Unit = {},
    val onArtworkPlaybackClick: () -> Unit = {},
    val onContextMenu: (IntOffset) -> Unit = {},
    val onPlaylistsClick: ((IntOffset) -> Unit)? = null,
    val onTagsClick: ((IntOffset) -> Unit)? = null,
    val onAddTo: ((IntOffset) -> Unit)? = null,
    val onExpandToggle: () -> Unit = {},
    /** Drag callbacks for the row. `null` = no drag. */
    val onDragStart: ((Offset) -> Unit)? = null,
    val onDrag: ((Offset) -> Unit)? = null,
    val onDragEnd: (() -> Unit)? = null,
    val onDragCancel: (() -> Unit)? = null,
)
