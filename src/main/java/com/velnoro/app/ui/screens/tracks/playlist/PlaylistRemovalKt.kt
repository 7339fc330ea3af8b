/*
 * Helpers for removing tracks from a playlist identified by a tag. They choose which tracks an
 * action covers, post the removal message with an undo action through SnackbarPresenter, and post
 * partial-selection and failure messages. Each feedback key is a fixed prefix plus TagKeys.forTag
 * of the playlist tag.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagTrackMapper
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.SnackbarHost
import com.velnoro.p3.domain.undo.SnackbarPresenter
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Picks the tracks to act on: the whole selection when [track] belongs to a multi-selection,
 * otherwise just [track] (or the selection when there is no track). Entries with the same key are dropped.
 */
fun selectTracksForTag(track: Track?, keys: Set<PlaylistItemKey>, tag: Tag, tracks: List<Track>): List<Track> {
    // The selection is used only when it holds more than one key and includes the given track.
    // With keys {a, b} and track a, both a and b are taken. With keys {a}, or a track outside the
    // selection, only that track is taken.
    val pool = if (
        keys.size > 1 &&
        track != null &&
        keys.contains(TagTrackMapper.keyFor(track, tag))
    ) {
        tracks.filter { keys.contains(TagTrackMapper.keyFor(it, tag)) }
    } else if (track != null) {
        listOf(track)
    } else {
        tracks.filter { keys.contains(TagTrackMapper.keyFor(it, tag)) }
    }
    // HashSet.add returns false for a key already seen, so the first track for each key is kept
    // and list order is preserved.
    val seen = HashSet<Any>()
    return pool.filter { seen.add(TagTrackMapper.keyFor(it, tag)) }
}

fun removeTracksWithUndo(
    removed: RemovedPlaylistEntries,
    feedbackSink: FeedbackSink,
    snackbarHost: SnackbarHost,
    scope: CoroutineScope,
    viewModel: PlaylistViewModel,
    trackListViewModel: TrackListViewModel,
    showUndo: Boolean = true
) {
    // Positions are joined in entry order, so positions 3 and 7 give "playlist-removed:" + tag key
    // + ":3,7". The same key goes to the message and to the action, which dismisses the message by
    // that key.
    val key = "playlist-removed:" + TagKeys.forTag(removed.playlistTag) + ":" +
        removed.entries.joinToString(",") { it.position.toString() }
    val label = if (removed.entries.size == 1) "Track removed from playlist" else "Tracks removed from playlist"
    SnackbarPresenter.show(
        snackbarHost,
        feedbackSink,
        scope,
        RemoveTracksAction(key, removed.entries.size, viewModel, removed, trackListViewModel, feedbackSink),
        FeedbackMessage(key = key, label = label, actionLabel = "Undo", isRecoverable = true, showAction = showUndo)
    )
}

fun partialSelectionKey(tag: Tag): String = "playlist-removal-partial-selection:" + TagKeys.forTag(tag)

fun showPartialSelectionError(tag: Tag, matched: Int, total: Int, feedbackSink: FeedbackSink) {
    feedbackSink.show(
        FeedbackMessage(
            key = partialSelectionKey(tag),
            label = "Couldn’t remove the whole selection",
            detail = "Only $matched of $total selected tracks are loaded, so nothing was removed from " +
                "“${tag.name}”. Scroll the list to load the rest, then try again.",
            intent = FeedbackIntent.Notable,
            dynamic = true,
            isRecoverable = false
        )
    )
}

/**
 * onRetry becomes the message's action, and the key holds no positions, so it depends only on the
 * tag.
 */
fun showRemovalFailure(tag: Tag, feedbackSink: FeedbackSink, onRetry: () -> Unit) {
    feedbackSink.show(
        FeedbackMessage(
            key = "playlist-removal-failed:" + TagKeys.forTag(tag),
            label = "Couldn’t remove tracks",
            detail = "Nothing was removed from “${tag.name}”.",
            dynamic = false,
            actionLabel = "Retry",
            onAction = onRetry,
            isRecoverable = true,
            intent = FeedbackIntent.Problem
        )
    )
}
