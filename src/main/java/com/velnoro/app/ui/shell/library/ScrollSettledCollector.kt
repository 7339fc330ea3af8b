/*
 * Saves the first visible item index and its pixel offset to the view model each time false is
 * emitted, meaning scrolling has stopped.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.lazy.LazyListState
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollSettledCollector(
    private val viewModel: TrackListViewModel,
    private val listState: LazyListState,
    private val offset: Int,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val isScrolling = value
        if (!isScrolling) {
            // Position is index minus offset, clamped at zero: index 3 with offset 1 saves
            // position 2.
            viewModel.updateScrollPosition(
                position = (listState.firstVisibleItemIndex - offset).coerceAtLeast(0),
                offset = listState.firstVisibleItemScrollOffset,
            )
        }
    }
}
