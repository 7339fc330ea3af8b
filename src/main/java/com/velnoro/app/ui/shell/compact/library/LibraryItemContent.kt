/*
 * Renders the row at one index of a lazy library list, picking the edit or normal form from the
 * shared editing state. Both forms use the same placement modifier, separator rule and destination
 * click. Edit mode adds pinned-row controls, and normal mode can record the row in selectedSource.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnoro.player.ui.shell.compact.CompactDestination

// In edit mode a row shows the pinned-row controls; otherwise it may offer a secondary action.
class LibraryItemContent(
    private val items: List<CompactLibraryRowUiModel>,
    private val animatePlacement: Boolean,
    private val onDestination: (CompactDestination) -> Unit,
    private val editing: MutableState<Boolean>,
    private val uiModel: CompactLibraryRootUiModel,
    private val onAction: (CompactLibraryAction) -> Unit,
    private val selectedSource: MutableState<CompactLibraryRowUiModel?>,
) {
    @Composable
    fun content(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        val placementModifier = scope.getItemPlacementModifier(animatePlacement)
        // Only index 0 has no separator, so a separator appears only between rows.
        val showSeparator = index > 0
        // Reading editing.value during composition means a change to it recomposes the row into
        // the other branch.
        if (editing.value) {
            CompactLibraryRow(
                row = row,
                onClick = { onDestination(row.destination) },
                modifier = placementModifier,
                showSeparator = showSeparator,
                passive = {
                    showPinnedControls(row, index > 0, index < uiModel.pinned.lastIndex, onAction)
                },
            )
        } else {
            CompactLibraryRow(
                row = row,
                onClick = { onDestination(row.destination) },
                modifier = placementModifier,
                showSeparator = showSeparator,
                onSecondaryAction = row.actions?.let { { selectedSource.value = row } },
            )
        }
    }
}
