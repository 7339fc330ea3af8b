package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.table.TableColumn

/**
 * State of an in-progress column resize: which column is being resized, the
 * columns as they were when the resize started, the accumulated delta, and the
 * preview column list.
 */
internal data class ColumnResizeState(
    val key: String,
    val startColumns: List<TableColumn>,
    val accumulatedDeltaDp: Float = 0f,
    val columns: List<TableColumn>
) {
    /**
     * Each delta adds to the running total and the preview is rebuilt from the start columns, so
     * rounding in earlier previews never accumulates.
     */
    fun resizedBy(deltaDp: Float): ColumnResizeState {
        val accumulated = accumulatedDeltaDp + deltaDp
        return copy(
            accumulatedDeltaDp = accumulated,
            columns = resizeColumn(startColumns, key, accumulated)
        )
    }
}
