package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.sort.SortState

/**
 * Sort, filter and search text that together identify one table query.
 */
internal data class LibraryTableQueryKey(
    val sort: SortState,
    val filter: FilterNode?,
    val search: String,
)
