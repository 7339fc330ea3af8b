package com.velnoro.app.ui.shell.player

import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import kotlinx.coroutines.CoroutineScope

/** Apply a library action to this track through the tracks navigator. */
internal fun saveTrackAction(
    deps: TracksScreenDependencies,
    track: Track,
    action: LibraryAction,
): suspend CoroutineScope.() -> Unit = {
    deps.tracksNavigator.handleLibraryAction(track, action)
}
