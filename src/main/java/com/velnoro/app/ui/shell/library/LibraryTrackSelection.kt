package com.velnoro.app.ui.shell.library

/** Resolves which tracks a drag from [row] should carry: the selected rows if the grabbed row is selected, otherwise the checked rows if its track is checked along with others, otherwise just the one row. */
fun buildTrackSelection(
  row: LibraryTrackRowModel,
  visibleRows: List<LibraryTrackRowModel>,
  checked: Set<Long>,
  selectedRowKeys: Set<String>,
): LibraryTrackDragPayload {
  val rows = when {
    // A grab on a selected row carries every visible selected row, in visible order.
    selectedRowKeys.isNotEmpty() && row.rowKey in selectedRowKeys ->
      visibleRows.filter { it.rowKey in selectedRowKeys }
    // A single checked track does not count as a group, so the row is dragged by itself.
    row.trackId in checked && checked.size > 1 ->
      visibleRows.filter { it.trackId in checked }
    else -> listOf(row)
  }
  return LibraryTrackDragPayload(
    trackIds = rows.map { it.trackId },
    playlistItems = rows.mapNotNull { it.playlistDragItem },
    trackTitles = rows.associate { it.trackId to it.title },
    label = when {
      rows.size > 1 -> "${rows.size} tracks"
      // An unavailable single row shows a generic label in place of artist and title.
      row.unavailable -> "1 track"
      else -> "${row.artist} - ${row.title}"
    },
  )
}
