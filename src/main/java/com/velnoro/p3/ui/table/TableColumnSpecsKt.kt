package com.velnoro.p3.ui.table

import androidx.compose.ui.unit.Dp
import com.velnoro.p3.data.preferences.ColumnSpec

// Columns named in the specs come first, in spec order; the others follow in their original order.
fun applyColumnSpecs(columns: List<TableColumn>, specs: List<ColumnSpec>): List<TableColumn> {
    // No specs means the list is returned as is, so defaults and current order are kept.
    if (specs.isEmpty()) return columns

    val existing = columns.associateBy { it.key }
    val ordered = buildList {
        specs.forEach { spec ->
            val column = existing[spec.key] ?: return@forEach
            val width = spec.widthDp?.let { Dp(it) } ?: column.width
            val visible = spec.visible ?: column.visible
            add(column.copy(width = width, visible = visible))
        }
    }
    // A column named in the specs is excluded here, even if its spec key appears more than once,
    // so it is never listed twice as both ordered and remaining.
    val remaining = columns.filter { candidate -> specs.none { it.key == candidate.key } }
    return ordered + remaining
}
