/*
 * Helpers for drawing library rows: one reads the text of the row after a given index, the other
 * picks which edge of a row shows the drag-reorder insertion line.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry

fun nextItemText(
    index: Int,
    count: Int,
    textAt: (Int) -> String?,
): String? {
    val nextIndex = index + 1
    // Past the end this gives null; for example, index 4 with count 5 makes nextIndex 5, which is
    // outside 0 until 5.
    return if (nextIndex in 0 until count) textAt(nextIndex) else null
}

fun insertionLineFor(
    rowId: String,
    previousId: String?,
    isFirstRow: Boolean,
    targetId: String?,
    placement: PlaylistReorderDropRegistry.Placement?,
): LibraryRowInsertionLine {
    if (targetId == null || placement == null) return LibraryRowInsertionLine.None
    val onTarget = rowId == targetId
    return when (placement) {
        PlaylistReorderDropRegistry.Placement.After ->
            if (onTarget) LibraryRowInsertionLine.Bottom else LibraryRowInsertionLine.None
        // The target itself draws a Top line only when it is the first row; otherwise the row
        // whose previousId equals targetId draws its Bottom line.
        PlaylistReorderDropRegistry.Placement.Before ->
            when {
                onTarget && isFirstRow -> LibraryRowInsertionLine.Top
                previousId == targetId -> LibraryRowInsertionLine.Bottom
                else -> LibraryRowInsertionLine.None
            }
    }
}
