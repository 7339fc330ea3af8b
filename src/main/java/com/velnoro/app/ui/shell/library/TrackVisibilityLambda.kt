package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.State
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.TrackVisibilityScope

/** Builds a library row for a track using the current visibility scope. */
internal class TrackVisibilityLambda(
    private val visibility: State<TrackVisibilityScope>,
) : suspend (Track) -> LibraryPagingTrack {

    /**
     * Reads the visibility scope on each call, so every row is built with the scope current at
     * that moment.
     */
    override suspend fun invoke(track: Track): LibraryPagingTrack =
        createTrackItem(
            track,
            LibraryTracksWorkArea.getVisibilityScope(visibility),
        )
}
