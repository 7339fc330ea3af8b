package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.ui.components.filters.FilterColumnId

/** A filter chip of the bar: the filled row [rowId] on its column. */
data class ColumnSelection(
    val rowId: String,
    val columnId: FilterColumnId,
)
