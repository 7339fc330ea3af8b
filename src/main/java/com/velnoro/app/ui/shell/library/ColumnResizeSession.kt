package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.table.TableColumn

/**
 * State of an in-progress column resize: which column is being resized, the
 * columns as they were when the resize started, the accumulated delta, and the
 * preview column list.
 */
internal data class ColumnResizeSession(
    val columnKey: String,
    val startColumns: List<TableColumn>,
    val accumulatedDeltaDp: Float = 0f,
    val previewColumns: List<TableColumn>
) {
    /**
     * Each delta adds to the running total and the preview is rebuilt from the start columns, so
     * rounding in earlier previews never accumulates.
     */
    fun resize(deltaDp: Float): ColumnResizeSession {
        val accumulated = accumulatedDeltaDp + deltaDp
        return copy(
            accumulatedDeltaDp = accumulated,
            previewColumns = resizeColumn(startColumns, columnKey, accumulated)
        )
    }
}
