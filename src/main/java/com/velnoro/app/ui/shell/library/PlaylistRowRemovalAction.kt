/*
 * Bundles what is needed to remove tracks from a playlist into a no-argument callback. A UI
 * handler can then start the removal without holding these dependencies itself.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.app.ui.screens.tracks.TracksScreenViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewViewModel
import kotlinx.coroutines.CoroutineScope

private class PlaylistRowRemovalAction(
    private val scope: CoroutineScope,
    private val playlist: PlaylistViewViewModel,
    private val tracks: List<Track>,
    private val tag: Tag,
    private val tracksScreen: TracksScreenViewModel,
    private val feedback: FeedbackStore,
    private val undoController: UndoController,
) : () -> Unit {
    /**
     * The captured values are passed unchanged to removeFromPlaylist. Every call reuses the same
     * track list, which is fixed when the action is built.
     */
    override fun invoke() {
        LibraryTracksWorkArea.removeFromPlaylist(
            scope,
            playlist,
            tracks,
            tag,
            tracksScreen,
            feedback,
            undoController,
        )
    }
}
