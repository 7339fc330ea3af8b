/*
 * Renders one lazy-list entry by index: the entry is wrapped in a Box that carries the scope's
 * item modifier, then drawn as a folder row or a playlist row depending on its kind. Playlist rows
 * read their expanded flag and filter from the shared dialog state.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.p3.ui.screens.mergedialog.MergeDialogUiState

/** Item content of the lazy list: a folder row or a playlist row per entry. */
private class ItemContent(
    private val items: List<SyncReviewEntry>,
    private val reduceMotion: Boolean,
    private val state: MergeDialogUiState,
    private val onName: (String) -> Unit,
    private val onMerge: (String, ConflictResolution) -> Unit,
    private val onMetadata: (String, List<Metadata>) -> Unit,
    private val onGroup: (TriState, List<String>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so its item count must match items.size; otherwise
        // items[index] throws.
        val entry = items[index]
        Box(
            modifier = scope.itemModifier(reduceMotion),
        ) {
            when (entry) {
                is SyncReviewEntry.FolderEntry ->
                    FolderRow(
                        section = entry.section,
                    )
                is SyncReviewEntry.PlaylistEntry -> {
                    val playlist = entry.change
                    // A row counts as expanded only while its playlistId is in
                    // state.expandedPlaylistIds. Each callback captures this entry's playlistId,
                    // so onName, onMerge and onMetadata receive the id of the row that fired them,
                    // while onToggleGroup is passed through unchanged.
                    PlaylistRow(
                        item = playlist,
                        expanded = playlist.playlistId in state.expandedPlaylistIds,
                        filter = state.selectedFilter,
                        onRename = { onName(entry.change.playlistId) },
                        onMerge = { mode -> onMerge(entry.change.playlistId, mode) },
                        onSelectSides = { onMetadata(entry.change.playlistId, entry.change.metadataDiffs) },
                        onToggleGroup = onGroup,
                    )
                }
            }
        }
    }
}
