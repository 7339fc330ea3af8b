/*
 * Wraps one track and one library action as a suspend function of a CoroutineScope. Invoking it
 * passes both to the view model's handleLibraryAction.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlinx.coroutines.CoroutineScope

internal class LibraryRefreshLambda(
    private val viewModel: TrackListViewModel,
    private val track: Track,
    private val action: LibraryAction,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.handleLibraryAction(track, action)
    }
}
