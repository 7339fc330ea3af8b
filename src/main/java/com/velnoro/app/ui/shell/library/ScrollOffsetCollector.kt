/*
 * Saves the first visible item index and its pixel offset to the view model on each emitted value,
 * but not while a scroll is in progress.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.lazy.LazyListState
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollOffsetCollector(
    private val listState: LazyListState,
    private val viewModel: TrackListViewModel,
    private val offset: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (!listState.isScrollInProgress) {
            // The offset is subtracted and the result clamped at zero: index 1 with offset 2 saves
            // position 0.
            viewModel.updateScrollPosition(
                position = (listState.firstVisibleItemIndex - offset).coerceAtLeast(0),
                offset = listState.firstVisibleItemScrollOffset,
            )
        }
    }
}
