/*
 * Resolves library rows by absolute list position, preferring a RowKeyIndex window and falling
 * back to Paging data. validateRowKeys keeps an index only while every key it covers appears in
 * the current snapshot, so a stale index yields null.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.ItemSnapshotList
import androidx.paging.compose.LazyPagingItems

/**
 * Fail-closed Paging row lookup.
 * An invalidated RowKeyIndex falls back to Paging; never asserts.
 */
fun validateRowKeys(
    items: LazyPagingItems<LibraryItem>,
    rowIndex: RowKeyIndex?,
): RowKeyIndex? {
    if (rowIndex == null) return null
    val snapshotList = items.itemSnapshotList
    // A placeholder or out-of-range position gives a null key, which is never in the index's key
    // set, so the check fails.
    return if (rowIndex.containsAllKeys { i -> snapshotList.getKeyAt(i) }) rowIndex else null
}

fun getRowAt(
    items: LazyPagingItems<LibraryItem>,
    pos: Int,
    rowIndex: RowKeyIndex?
): LibraryItem? {
    if (rowIndex != null) {
        val row = rowIndex.getRow(pos)
        if (row != null) return row
    }
    // Indexing LazyPagingItems directly also notifies Paging of the access, which can trigger page
    // loads, unlike the snapshot lookup below.
    return items[pos]
}

fun getSnapshotRowAt(
    items: LazyPagingItems<LibraryItem>,
    pos: Int,
    rowIndex: RowKeyIndex?
): LibraryItem? {
    if (rowIndex != null) {
        val row = rowIndex.getRow(pos)
        if (row != null) return row
    }
    return items.itemSnapshotList.getOrNull(pos)
}

fun getAllRows(
    items: LazyPagingItems<LibraryItem>,
    rowIndex: RowKeyIndex?
): List<LibraryItem> {
    val snapshotList = items.itemSnapshotList
    if (rowIndex == null) return snapshotList.items
    return snapshotList.items.indices.mapNotNull { i ->
        val pos = snapshotList.placeholdersBefore + i
        getSnapshotRowAt(items, pos, rowIndex)
    }
}

private fun ItemSnapshotList<LibraryItem>.getKeyAt(index: Int): String? {
    // Null for placeholders and indices outside the snapshot.
    return getOrNull(index)?.rowKey
}
