/*
 * Resolves the ids given at construction into tracks through the tracks navigator, passing an
 * empty list as its second argument.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track2
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies

private class LoadTracksByIdsLambda(
    private val deps: TracksScreenDependencies,
    private val ids: Set<Long>,
) : suspend () -> List<Track2> {
    override suspend fun invoke(): List<Track2> {
        return deps.tracksNavigator.resolveTracks(ids, emptyList())
    }
}
