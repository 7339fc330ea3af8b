package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.table.TableColumn

/**
 * State of an in-progress column drag: which column is being moved, where it
 * started, how far it has moved, and the preview column list.
 */
internal data class ColumnDragState(
    val key: String,
    val startLeftDp: Float,
    val offset: Float = 0f,
    val columns: List<TableColumn>
) {
    /**
     * Derived on each read, so a copy with a new offset moves the column without touching the
     * start; start 40 with offset -12.5 gives 27.5.
     */
    val position: Float get() = startLeftDp + offset
}
