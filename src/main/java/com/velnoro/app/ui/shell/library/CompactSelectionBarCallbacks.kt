/*
 * Bundles eight no-argument actions for a compact selection bar so they travel together as one
 * value.
 */
package com.velnoro.app.ui.shell.library

data class CompactSelectionBarCallbacks(
    val onAddToPlaylist: () -> Unit,
    val onAddToTag: () -> Unit,
    val onMerge: () -> Unit,
    val onHide: () -> Unit,
    val onCopyArtistAndTrack: () -> Unit,
    val onRemove: () -> Unit,
    val onUnhide: () -> Unit,
    val onSelectAll: () -> Unit
)
