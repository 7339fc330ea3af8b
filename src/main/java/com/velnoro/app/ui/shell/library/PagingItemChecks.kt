package com.velnoro.app.ui.shell.library

import androidx.paging.ItemSnapshotList

/** Checks on the rows that the paged list holds. */
internal object PagingItemChecks {
    /** Whether the row at [index] (of [itemCount]) is loaded in [snapshot]. */
    fun isItemLoaded(itemCount: Int, snapshot: ItemSnapshotList<*>, index: Int): Boolean =
        index in 0 until itemCount && snapshot.getOrNull(index) != null
}
