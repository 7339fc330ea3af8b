/*
 * Holds one table column's key, title, width limits, alignments, paddings and on/off flags for
 * dragging, resizing, sorting and visibility.
 */
package com.velnoro.p3.ui.table

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Only width and visible are var, so they can change on an existing instance; every other setting
 * changes only through copy, as applyColumnSpecs does.
 */
data class TableColumn(
    val key: String,
    val title: String,
    var width: Dp = Dp.Unspecified,
    val minWidth: Dp = 52.dp,
    val draggable: Boolean = true,
    val resizable: Boolean = true,
    val sortable: Boolean = true,
    var visible: Boolean = true,
    val infoText: String? = null,
    val noDividerToNext: Boolean = false,
    val alignment: TableColumnAlignment = TableColumnAlignment.Start,
    val headerAlignment: TableColumnAlignment = TableColumnAlignment.Start,
    val contentPaddingStart: Dp? = null,
    val contentPaddingEnd: Dp? = null,
    val showInChildRow: Boolean = true,
    val maxWidth: Dp = Dp.Unspecified,
)
