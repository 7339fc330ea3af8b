/*
 * Animates a tracks list back to its first item each time the view model's navigation events send
 * ScrollToTop.
 */
package com.velnoro.playback.ui.screens.tracks.table

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.TracksUiEvent

@Composable
internal fun TracksTableScrollEffect(
    viewModel: TrackListViewModel,
    listState: LazyListState,
) {
    // Keyed on both arguments, so a new view model or list state cancels and restarts collection.
    LaunchedEffect(viewModel, listState) {
        viewModel.navigationEvents.collect { event ->
            when (event) {
                TracksUiEvent.ScrollToTop -> listState.animateScrollToItem(0)
            }
        }
    }
}
