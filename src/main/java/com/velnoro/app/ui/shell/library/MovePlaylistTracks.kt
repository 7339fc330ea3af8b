/*
 * Carries out a drag-and-drop reorder of playlist tracks as a suspend action run with a coroutine
 * scope. It passes the dragged candidates, anchor track, drop placement, visible rows, tag and
 * sort direction to the playlist actions from dependencies. Whatever the outcome, the counter in
 * pageCounter is lowered by one. When the reorder reports false, the scroll-restore states and the
 * reorder draft are cleared. If changeReview is also set, the search state is cleared and an error
 * message is posted to sink.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.app.ui.screens.tracks.TracksScreenDependencies
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderState
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollAnchor
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistScrollRestoreSettledSnapshot
import kotlin.time.TimeMark
import kotlinx.coroutines.CoroutineScope

internal class MovePlaylistTracks(
    private val dependencies: TracksScreenDependencies,
    private val dragItems: List<DragState.PlaylistDragCandidate>,
    private val track: Track,
    private val placement: PlaylistReorderDropRegistry.Placement,
    private val tracks: List<Track>,
    private val tag: Tag,
    private val sortState: SortState,
    private val keepOrder: Boolean,
    private val changeReview: RowKeyIndex?,
    private val sink: FeedbackSink,
    private val pageCounter: MutableIntState,
    private val scrollAnchor: MutableState<PlaylistScrollAnchor?>,
    private val lastRefreshMark: MutableState<TimeMark?>,
    private val snapshot: MutableState<PlaylistScrollRestoreSettledSnapshot?>,
    private val nullableInteger: MutableState<Int?>,
    private val reorderState: MutableState<PlaylistReorderState?>,
    private val searchState: MutableState<RowKeyIndex?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val moved =
            try {
                dependencies.getPlaylistActions().reorderTracks(
                    dragItems = dragItems,
                    anchorTrack = track,
                    placement = placement,
                    visibleTracks = tracks,
                    tag = tag,
                    sortDirection = sortState.getDirection(),
                    playOrderMode = keepOrder,
                )
            } finally {
                // This runs in finally, so the counter is lowered by one even when reorderTracks
                // throws; for example, 2 becomes 1. The counter is read through getPageCounter and
                // written through setCurrentPage.
                setCurrentPage(pageCounter, getPageCounter(pageCounter) - 1)
            }
        // A thrown exception skips this branch and propagates after the finally block. A true
        // result leaves every other state as it is.
        if (!moved) {
            resetLibraryState( // Undo the rejected move.
                scrollAnchor = scrollAnchor,
                lastRefreshMark = lastRefreshMark,
                snapshot = snapshot,
                nullableInteger = nullableInteger,
            )
            setPlaylistDraft(reorderState, null)

            // The search state is cleared and the error shown only when there is a changeReview;
            // otherwise the rejected move is undone without a message.
            if (changeReview != null) {
                setSearchState(searchState, null)
                sink.post(
                    FeedbackMessage(
                        key = "playlist_move_failed",
                        label = "Couldn't move the tracks",
                        message = "They're back where they were.",
                        sticky = false,
                        replaceExisting = true,
                        level = FeedbackIntent.ERROR,
                    ),
                )
            }
        }
    }
}
