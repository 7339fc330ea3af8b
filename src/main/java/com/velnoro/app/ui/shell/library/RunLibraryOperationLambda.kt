/*
 * Applies one library action to one track through the tracks navigator, with the call wrapped by
 * runThenNotify.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.library.LibraryAction
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import kotlinx.coroutines.CoroutineScope

private class RunLibraryOperationLambda(
    private val onComplete: () -> Unit,
    private val deps: TracksScreenDependencies,
    private val track: Track2,
    private val action: LibraryAction,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The action is wrapped in a lambda so runThenNotify decides when it runs, and onComplete
        // is passed as its success callback.
        runThenNotify(action = { deps.tracksNavigator.applyAction(track, action) }, onSuccess = onComplete)
    }
}
