/*
 * Highlights the ids from each playlist update for HIGHLIGHT_DURATION: they are added to the view
 * model's highlighted set at once and removed later by a separate coroutine.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistUpdate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class PlaylistAddedCollector(
    private val viewModel: SharedPlaylistDialogViewModel,
) : FlowCollector<SharedPlaylistUpdate> {
    override suspend fun emit(value: SharedPlaylistUpdate) {
        // The ids stay selected only until the debounce delay has passed.
        viewModel.mutableHighlightedIds.update { it + value.ids() }
        // Launching in the view model's scope lets emit return at once, so later updates are
        // collected while this timer runs.
        viewModel.scope.launch {
            delay(SharedPlaylistDialogViewModel.HIGHLIGHT_DURATION)
            viewModel.mutableHighlightedIds.update { it - value.ids() }
        }
    }
}
