/*
 * Adds tracks to and removes them from library playlists, then reports each outcome as state for
 * the UI or as an undoable snackbar. Add requests run as coroutines in the injected scope, read
 * what the playlist already holds, and then either write directly or park the request in uiState
 * until the user confirms it. A single MutableStateFlow holds the parked request, the key of the
 * last changed playlist and the current notification, and every method that reports something
 * writes into it. Failures post a notification whose Retry action relaunches the same operation in
 * the scope.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.PlaylistEntryRef
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.SnackbarHost
import com.velnoro.p3.domain.undo.SnackbarPresenter
import com.velnoro.p3.domain.undo.UndoableAction
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Manages organizing tracks into Library playlists.
 */
class LibraryTagViewModel(
    private val repository: TagRepository,
    private val playlistSource: PlaylistViewModel,
    private val scope: CoroutineScope,
) {
    /**
     * A single state value; each update copies it and replaces one field, so the pending request,
     * the changed key and the notification are kept separately.
     */
    private val state = MutableStateFlow(LibraryTrackAssignmentUiState())
    val uiState: StateFlow<LibraryTrackAssignmentUiState> = state.asStateFlow()
    /**
     * Increments once for each posted notification, so two notifications with identical text still
     * get different ids.
     */
    private var feedbackCounter = 0L

    /**
     * Returns at once; the duplicate check and the write happen in a coroutine, and the outcome
     * appears only through uiState.
     */
    fun addTracksToPlaylist(
        playlist: Tag,
        trackIds: List<Long>,
        titles: Map<Long, String>,
        beforeRow: Track? = null,
        afterRow: Track? = null,
    ) {
        if (trackIds.isEmpty()) return
        scope.launch {
            val existingTrackIds =
                repository.getPlaylistPositionsForTag(playlist)
                    .mapNotNull { it.trackId }
                    .toSet()
            if (playlist.source.source.type != SourceType.LOCAL) {
                val seen = existingTrackIds.toMutableSet()
                // seen starts with the ids already in the playlist, so this flags both kinds of
                // repeat: with existing {1} and request [2, 2, 3], the second add(2) returns false
                // and the flag becomes true.
                val containsDuplicates = trackIds.any { !seen.add(it) }
                // For non-LOCAL playlists duplicates are never offered for confirmation; they are
                // dropped, and only the remaining ids are added, with an info message if anything
                // was dropped.
                val toAdd = trackIds.distinctIds(existingTrackIds)
                if (toAdd.isEmpty()) {
                    // When every id was dropped, the info message is the only result, and no write
                    // is made.
                    if (containsDuplicates) showDuplicateTrackError()
                } else {
                    applyTracksToTag(playlist, toAdd, beforeRow, afterRow, containsDuplicates)
                }
                return@launch
            }

            // LOCAL playlists keep the full request, including repeats, and wait for the user
            // to confirm through retryLastAdd or cancel through clearFeedback.
            val dupes = trackIds.filter { it in existingTrackIds }.distinct()
            if (dupes.isNotEmpty()) {
                // Replaces any request that is still pending; only one can wait for confirmation
                // at a time.
                state.value =
                    state.value.copy(
                        pendingPlaylistAssignment =
                            PendingPlaylistAssignment(
                                playlist = playlist,
                                trackIds = trackIds,
                                trackTitles = titles,
                                duplicateTrackIds = dupes,
                                beforeRow = beforeRow,
                                afterRow = afterRow,
                            ),
                    )
                return@launch
            }
            // Ids repeated within the request but absent from the playlist pass this check, so [7,
            // 7] on an empty LOCAL playlist is written as two entries.
            applyTracksToTag(playlist, trackIds, beforeRow, afterRow, false)
        }
    }

    /**
     * Adds only the ids the playlist does not yet hold, with no anchor rows, and reports the ones
     * it skipped instead of asking for confirmation.
     */
    fun addNewTracksToPlaylist(
        playlist: Tag,
        trackIds: List<Long>,
        titles: Map<Long, String>,
    ) {
        if (trackIds.isEmpty()) return
        scope.launch {
            // Takes the first emission of the tag's track flow as a snapshot of the current
            // membership.
            val existingIds =
                repository.getAllTracksByTag(playlist).first()
                    .map { it.id }
                    .toSet()
            // Example: with existing {1, 2} and request [2, 3, 3], incoming is [2, 3], toAdd is
            // [3] and alreadyInPlaylist is [2].
            val incoming = trackIds.distinct()
            val toAdd = incoming.filter { it !in existingIds }
            val alreadyInPlaylist = incoming.filter { it in existingIds }

            if (toAdd.isNotEmpty()) {
                val result =
                    repository.addPlaylistEntries(
                        toAdd.map { trackId ->
                            PlaylistEntryRef(trackId, null)
                        },
                        playlist,
                    )
                if (result.isLeft()) {
                    // Retry calls this method again with the original ids, so membership is read
                    // anew and the split is recomputed.
                    showAddFailure(playlist.name) { addNewTracksToPlaylist(playlist, trackIds, titles) }
                    return@launch
                }
            }
            if (alreadyInPlaylist.isNotEmpty()) {
                // Reached only when the write succeeded or was not needed; after a failure only
                // the error notification appears.
                showTrackAlreadyInTag(playlist, alreadyInPlaylist)
            }
        }
    }

    /**
     * Confirms the pending LOCAL request and writes it whole, repeats included; with nothing
     * pending it does nothing.
     */
    fun retryLastAdd() {
        val pending = state.value.pendingPlaylistAssignment ?: return
        // Cleared before the launch, so a second call made before the write finishes finds null
        // and returns.
        state.value = state.value.copy(pendingPlaylistAssignment = null)
        scope.launch {
            applyTracksToTag(
                pending.playlist,
                pending.trackIds,
                pending.beforeRow,
                pending.afterRow,
                false,
            )
        }
    }

    /**
     * Drops the pending request without writing it; the notification and changedPlaylistKey are
     * left as they are.
     */
    fun clearFeedback() {
        state.value = state.value.copy(pendingPlaylistAssignment = null)
    }

    /**
     * Clears the changed key only when it still matches, so a late dismissal for an older playlist
     * leaves a newer key in place.
     */
    fun dismissFeedback(key: String) {
        if (state.value.changedPlaylistKey == key) {
            state.value = state.value.copy(changedPlaylistKey = null)
        }
    }

    /**
     * Returns true only when the repository removal succeeds; an empty id list returns false and
     * posts nothing.
     */
    suspend fun removeTracksFromTag(
        tag: Tag,
        trackIds: List<Long>,
        feedbackSink: FeedbackSink?,
        snackbarHost: SnackbarHost?,
        trackListViewModel: TrackListViewModel?,
    ): Boolean {
        val distinct = trackIds.distinct()
        if (distinct.isEmpty()) return false
        val removeResult = repository.removeTagFromTracks(distinct, tag)
        return removeResult.fold(
            ifLeft = {
                showRemoveFailure(tag.name) {
                    // onRetry is a plain lambda, so the retry goes through launchRetryRemove and
                    // reuses the de-duplicated ids and the same optional collaborators.
                    launchRetryRemove(tag, distinct, feedbackSink, snackbarHost, trackListViewModel)
                }
                false
            },
            ifRight = {
                trackListViewModel?.resetPagination()
                if (feedbackSink != null && snackbarHost != null && trackListViewModel != null) {
                    // The undoable snackbar needs all three collaborators; if any is null the
                    // removal still succeeds, with pagination reset but no snackbar.
                    showRemovedFromTag(tag, distinct, feedbackSink, snackbarHost, trackListViewModel)
                }
                true
            },
        )
    }

    /**
     * Adds [trackIds] to [tag] and tells it through [feedbackSink], offering through [snackbarHost]
     * to take them out again; [playlistRefresh]'s rows are read anew. False when nothing was added.
     */
    suspend fun addTracksWithFeedback(
        tag: Tag,
        trackIds: List<Long>,
        feedbackSink: FeedbackSink,
        snackbarHost: SnackbarHost,
        playlistRefresh: TrackListViewModel,
    ): Boolean {
        val distinct = trackIds.distinct()
        if (!tryAddTracks(tag, distinct)) {
            // The retry relaunches this whole method, so a later success still resets pagination
            // and offers Undo.
            showAddFailure(tag.name) { scope.launch { addTracksWithFeedback(tag, distinct, feedbackSink, snackbarHost, playlistRefresh) } }
            return false
        }
        playlistRefresh.resetPagination()
        // The id is built from sorted ids, so [3, 1] and [1, 3] on the same tag give the same id,
        // ending in "1,3"; undo later dismisses the message by this id.
        val addId = "tag-added:${TagKeys.forTag(tag)}:${distinct.sorted().joinToString(",")}"
        val undoAction =
            object : UndoableAction {
                override val label: String = addId

                override suspend fun performUndo(): Boolean {
                    // Undo takes the tag off all the added tracks; only on success is the list
                    // reset and the message dismissed, and the Boolean reports the result.
                    val removed = repository.removeTagFromTracks(distinct, tag).isRight()
                    if (removed) {
                        playlistRefresh.resetPagination()
                        feedbackSink.dismiss(addId)
                    }
                    return removed
                }
            }
        SnackbarPresenter.show(
            host = snackbarHost,
            feedbackSink = feedbackSink,
            scope = scope,
            undoAction = undoAction,
            message =
                FeedbackMessage(
                    id = addId,
                    title = if (distinct.size == 1) "Track added to \"${tag.name}\"" else "${distinct.size} tracks added to \"${tag.name}\"",
                    actionLabel = "Undo",
                    isUndoable = true,
                ),
        )
        return true
    }

    /**
     * Maps the repository's Either to a Boolean; an empty list counts as success without a
     * repository call.
     */
    private suspend fun tryAddTracks(
        tag: Tag,
        trackIds: List<Long>,
    ): Boolean {
        if (trackIds.isEmpty()) return true
        val entries = trackIds.map { PlaylistEntryRef(it, null) }
        return repository.addPlaylistEntries(entries, tag).fold(
            ifLeft = { false },
            ifRight = { true },
        )
    }

    /**
     * The shared write path for addTracksToPlaylist and both retries; beforeRow and afterRow are
     * passed to playlistSource.addTracks as they are.
     */
    private suspend fun applyTracksToTag(
        tag: Tag,
        trackIds: List<Long>,
        beforeRow: Track?,
        afterRow: Track?,
        containsDuplicateIndices: Boolean,
    ) {
        val added = playlistSource.addTracks(trackIds, tag, beforeRow, afterRow)
        if (!added) {
            showAddFailure(tag.name) {
                // The retry passes false for the duplicate flag, so the duplicate message is not
                // posted a second time.
                launchAddTracks(tag, trackIds, beforeRow, afterRow)
            }
        } else {
            // Records which playlist changed; the key stays until dismissFeedback is called with
            // the same key.
            state.value = state.value.copy(changedPlaylistKey = TagKeys.forTag(tag))
            if (containsDuplicateIndices) showDuplicateTrackError()
        }
    }

    /**
     * Bridges the non-suspending Retry lambda into the scope, because applyTracksToTag suspends.
     */
    private fun launchAddTracks(
        tag: Tag,
        trackIds: List<Long>,
        beforeRow: Track?,
        afterRow: Track?,
    ) {
        scope.launch {
            applyTracksToTag(tag, trackIds, beforeRow, afterRow, false)
        }
    }

    /**
     * Same bridge for removal, passing the optional collaborators through unchanged.
     */
    private fun launchRetryRemove(
        tag: Tag,
        trackIds: List<Long>,
        feedbackSink: FeedbackSink?,
        snackbarHost: SnackbarHost?,
        trackListViewModel: TrackListViewModel?,
    ) {
        scope.launch {
            removeTracksFromTag(tag, trackIds, feedbackSink, snackbarHost, trackListViewModel)
        }
    }

    private fun showRemovedFromTag(
        tag: Tag,
        trackIds: List<Long>,
        feedbackSink: FeedbackSink,
        snackbarHost: SnackbarHost,
        trackListViewModel: TrackListViewModel,
    ) {
        // Built like the add id from the tag key and sorted ids, so Undo can dismiss exactly this
        // message.
        val remId = "tag-removed:${TagKeys.forTag(tag)}:${trackIds.sorted().joinToString(",")}"
        val removedCount = trackIds.size
        val removalTitle =
            if (removedCount == 1) {
                "Track removed from tag"
            } else {
                "Tracks removed from tag"
            }
        val undoAction =
            object : UndoableAction {
                override val label: String = remId

                private val actionTitle: String =
                    if (removedCount == 1) "Remove track from tag" else "Remove tracks from tag"

                override suspend fun performUndo(): Boolean {
                    // Undo re-adds the tracks through tryAddTracks as new entries without anchor
                    // rows.
                    val restored = tryAddTracks(tag, trackIds)
                    if (restored) {
                        trackListViewModel.resetPagination()
                        feedbackSink.dismiss(remId)
                    }
                    return restored
                }
            }
        SnackbarPresenter.show(
            host = snackbarHost,
            feedbackSink = feedbackSink,
            scope = scope,
            undoAction = undoAction,
            message =
                FeedbackMessage(
                    id = remId,
                    title = removalTitle,
                    actionLabel = "Undo",
                    isUndoable = true,
                ),
        )
    }

    /**
     * Posted with INFO intent when duplicates are dropped for a non-LOCAL playlist.
     */
    private fun showDuplicateTrackError() {
        postFeedback(
            title = "Track already in playlist",
            description = "SoundCloud playlists can’t contain duplicate tracks.",
            intent = FeedbackIntent.INFO,
        )
    }

    /**
     * Posted with SUCCESS intent; the title counts the tracks when there is more than one, as in
     * "2 already in".
     */
    private fun showTrackAlreadyInTag(
        tag: Tag,
        trackIds: List<Long>,
    ) {
        val title =
            if (trackIds.size == 1) {
                "Track already in \"${tag.name}\""
            } else {
                "${trackIds.size} already in \"${tag.name}\""
            }
        postFeedback(
            title = title,
            intent = FeedbackIntent.SUCCESS,
        )
    }

    /**
     * The caller supplies the Retry action, which must launch its own coroutine because it runs
     * outside suspend code.
     */
    private fun showAddFailure(
        tagName: String,
        onRetry: () -> Unit,
    ) {
        postFeedback(
            title = "Couldn’t add tracks",
            description = "Nothing was added to “$tagName”.",
            intent = FeedbackIntent.ERROR,
            actionLabel = "Retry",
            onAction = onRetry,
        )
    }

    private fun showRemoveFailure(
        tagName: String,
        onRetry: () -> Unit,
    ) {
        postFeedback(
            title = "Couldn’t remove tracks",
            description = "Nothing was removed from “$tagName”.",
            intent = FeedbackIntent.ERROR,
            actionLabel = "Retry",
            onAction = onRetry,
        )
    }

    /**
     * Overwrites the single notification field, so only the latest message is held and an earlier
     * one is lost if the UI has not shown it yet.
     */
    private fun postFeedback(
        title: String,
        description: String? = null,
        intent: FeedbackIntent,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null,
    ) {
        val id = feedbackCounter++
        state.value =
            state.value.copy(
                notification =
                    LibraryAssignmentNotification(
                        id = id,
                        title = title,
                        description = description,
                        intent = intent,
                        actionLabel = actionLabel,
                        onAction = onAction,
                    ),
            )
    }
}
