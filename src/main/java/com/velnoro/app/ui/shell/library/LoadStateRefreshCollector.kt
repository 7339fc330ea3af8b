/*
 * Reacts to each paging load state that is not Loading: with a tag it invalidates the playlist
 * paging source, and without one it clears the search.
 */
package com.velnoro.app.ui.shell.library

import androidx.paging.LoadState
import com.velnoro.p3.domain.core.Tag
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class LoadStateCollector(
    private val tag: Tag?,
    private val dependencies: TracksScreenDependencies,
    private val viewModel: TrackListViewModel,
) : FlowCollector<LoadState> {
    override suspend fun emit(value: LoadState) {
        // Both NotLoading and Error states pass this check and trigger the action.
        if (value !is LoadState.Loading) {
            if (tag != null) {
                dependencies.playlistActions.invalidatePagingSource()
            } else {
                viewModel.clearSearch()
            }
        }
    }
}
