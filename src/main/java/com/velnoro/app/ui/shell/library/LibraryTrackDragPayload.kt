/*
 * Holds what a library track drag carries: track ids, playlist drag items, titles keyed by track
 * id, and a label.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.playlist.ui.dnd.DragState

data class LibraryTrackDragPayload(
    val trackIds: List<Long>,
    val playlistItems: List<DragState.PlaylistItem>,
    val trackTitles: Map<Long, String>,
    val label: String,
)
