/*
 * Identifies a filter column and, optionally, a row; rowId defaults to null.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

data class FilterMenuTarget(
    val columnId: FilterColumnId,
    val rowId: String? = null,
)
