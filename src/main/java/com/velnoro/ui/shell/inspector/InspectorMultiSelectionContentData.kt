/*
 * Holds a multi-track selection's duration label and track count with its action callbacks; the
 * add-to-playlist and add-tag callbacks receive an IntOffset position.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.ui.unit.IntOffset

data class InspectorMultiSelectionContentData(
    val durationLabel: String,
    val trackCount: Int,
    val onMerge: () -> Unit,
    val onAddPlaylistPositioned: (IntOffset) -> Unit,
    val onAddTagPositioned: (IntOffset) -> Unit,
    val onCopy: () -> Unit
)
