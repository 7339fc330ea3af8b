/*
 * Keeps a playlist reorder draft in step with refresh signals. The draft is dropped when the view
 * model's selection no longer matches it. Otherwise, once the list is idle, the draft is
 * reconciled against the visible rows, and any resulting selection is pushed back to the view
 * model. The draft is then dropped once its reorder is applied and no save is pending.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.MutableState
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderState
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshStateCollector(
    private val viewModel: TrackListViewModel,
    private val draft: MutableState<PlaylistReorderState?>,
    private val items: LazyPagingItems<LibraryPagingTrack>,
    private val rowKeys: MutableState<RowKeyIndex>,
) : FlowCollector<PlaylistRefreshSignal> {
    override suspend fun emit(value: PlaylistRefreshSignal) {
        val signal = value
        // A signal without a draft has nothing to reconcile.
        val active = signal.draft ?: return
        if (viewModel.getSelectedTrackIds().value != active.getSelection()) {
            PlaylistDraftOwner.setDraft(draft, null)
            return
        }
        // Reconciling waits until refresh, drag and scroll have all stopped, so the collected rows
        // are stable.
        if (signal.refreshState !is LoadState.Loading && !signal.isDragging && !signal.isScrollInProgress) {
            active.reconcileWithPlaylist(
                visibleItems = PlaylistDraftOwner.collectItems(items, rowKeys),
            )?.let { result ->
                viewModel.setSelectedTrackIds(result)
            }
            if (!signal.isSavePending && active.isReorderApplied()) {
                PlaylistDraftOwner.setDraft(draft, null)
            }
        }
    }
}
