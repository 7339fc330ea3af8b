/*
 * Lists the library actions available for a track by handing the track straight to the tracks
 * navigator and returning its list unchanged.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies

private class LoadLibraryItemsLambda(
    private val deps: TracksScreenDependencies,
) : suspend (Track2) -> List<LibraryAction> {
    override suspend fun invoke(
        track: Track2,
    ): List<LibraryAction> {
        return deps.tracksNavigator.availableActions(track)
    }
}
