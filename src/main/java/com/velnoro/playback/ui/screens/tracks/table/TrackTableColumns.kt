/*
 * Builds three table columns, each with a preferred and a minimum width; the match column aligns
 * both its cells and its header to the end.
 */
package com.velnoro.playback.ui.screens.tracks.table

import androidx.compose.ui.unit.dp

import com.velnoro.p3.ui.table.TableColumn
import com.velnoro.p3.ui.table.TableColumnAlignment

object TrackTableColumns {
    /**
     * Each call constructs new TableColumn objects, so callers get their own list.
     */
    fun createColumns(): List<TableColumn> = listOf(
        TableColumn(
            key = "captureTrack",
            title = "Post and tracks",
            width = 560.dp,
            minWidth = 320.dp,
        ),
        TableColumn(
            key = "captureMatches",
            title = "Found on",
            width = 200.dp,
            minWidth = 140.dp,
        ),
        TableColumn(
            key = "captureConfidence",
            title = "Match",
            width = 88.dp,
            minWidth = 72.dp,
            alignment = TableColumnAlignment.End,
            headerAlignment = TableColumnAlignment.End,
        ),
    )
}
