/*
 * Connects the compact library screen's track selection to the shell host's selection bar, and
 * sends bar actions back to library operations. CompactLibrarySelectionHost works out the
 * effective playlist, the action callbacks and a pagination reset, then passes them to
 * CompactLibrarySelectionBinding, which runs the host-side effects. The event listener is
 * registered once per host and reads the callbacks from a State each time an event arrives, so it
 * always acts on the latest selection. With a playlist selected, the selection is counted in
 * playlist occurrence keys; without one, in track ids. Suspend helpers apply hide/exclude or
 * unhide actions, and one helper copies a link and shows feedback.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TagTrackMapper
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.library.LibraryActionPlanner
import com.velnoro.p3.domain.library.TrackLibraryAction
import com.velnoro.app.ui.screens.tracks.TracksSelectionUiState
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.ui.support.ClipboardCopier
import com.velnoro.mobile.ui.shell.host.ShellHostState
import com.velnoro.player.ui.shell.compact.SelectionBarAction
import com.velnoro.player.ui.shell.compact.SelectionBarContext
import com.velnoro.player.ui.shell.compact.SelectionBarItem
import com.velnoro.player.ui.shell.compact.buildSelectionBarState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A track selection always yields Hidden. Otherwise List is chosen only when the playlist, its
 * capabilities and canRemoveTracks are all present and true; a null at any step, or false, falls
 * through to Library.
 */
internal fun selectionContext(
    hasTrackSelection: Boolean,
    selectedPlaylist: Tag?,
): SelectionBarContext {
    if (hasTrackSelection) return SelectionBarContext.Hidden
    return if (selectedPlaylist?.capabilities?.canRemoveTracks == true) {
        SelectionBarContext.List
    } else {
        SelectionBarContext.Library
    }
}

/**
 * A tap counts as a selection tap only when selection mode and the play action are both on.
 * Example: mode on and play off keeps wasLibraryPlayEnabled as it was and clears the selection;
 * mode on and play on sets it to true and keeps the selection; with mode off the selection is
 * never cleared.
 */
internal fun selectionFlags(
    isSelectionMode: Boolean,
    isPlayActionEnabled: Boolean,
    wasLibraryPlayEnabled: Boolean,
): LibraryRowTapResolution {
    val isSelectionTap = isSelectionMode && isPlayActionEnabled
    return LibraryRowTapResolution(
        wasLibraryPlayEnabled = wasLibraryPlayEnabled || isSelectionTap,
        shouldClearSelection = isSelectionMode && !isSelectionTap,
    )
}

/**
 * A playlist can hold the same track more than once, so occurrence keys are reduced to track ids
 * in a LinkedHashSet, which drops repeats and keeps first-seen order. Example: keys for track 7,
 * track 7 again and track 9 give {7, 9}.
 */
internal fun TracksSelectionUiState.selectedTrackIds(
    selectedPlaylist: Tag?,
): Set<Long> {
    return if (selectedPlaylist != null) {
        selectedPlaylistOccurrenceKeys.mapTo(LinkedHashSet()) { it.trackId }
    } else {
        selectedTrackIds
    }
}

/**
 * This counts occurrences, not distinct tracks: the keys from the example above give 3 here, but
 * the id set has size 2. The binding passes these as the selected count and the mergeable count.
 */
internal fun TracksSelectionUiState.selectionCount(selectedPlaylist: Tag?): Int {
    return if (selectedPlaylist != null) {
        selectedPlaylistOccurrenceKeys.size
    } else {
        selectedTrackIds.size
    }
}

@Composable
internal fun CompactLibrarySelectionHost(
    shellHostState: ShellHostState,
    shellRoute: String,
    visualization: LibraryVisualization,
    hasTrackSelection: Boolean,
    selectedPlaylist: Tag?,
    tracksSelection: TracksSelectionUiState,
    getEffectivePlaylist: () -> Tag?,
    libraryController: LibraryController,
) {
    // getEffectivePlaylist is called again only when the route, the selected playlist or the
    // selection state changes. Any other input it reads does not refresh this value by itself.
    val effectivePlaylist = remember(shellRoute, selectedPlaylist, tracksSelection) {
        getEffectivePlaylist()
    }
    // The callbacks are rebuilt on every recomposition and capture the selection as it is now. The
    // binding reaches them through rememberUpdatedState, so the listener never needs to be
    // registered again.
    val selectionActions = selectionActions(
        libraryController = libraryController,
        selectedPlaylist = selectedPlaylist,
        selection = tracksSelection,
        effectivePlaylist = effectivePlaylist
    )
    // Remembered per controller, so the lambda passed down keeps one identity across
    // recompositions.
    val resetPagination = remember(libraryController) {
        {
            libraryController.trackListViewModel.resetPagination()
        }
    }
    // The effective playlist decides the bar context, but both counts are still computed against
    // selectedPlaylist.
    CompactLibrarySelectionBinding(
        shellHostState = shellHostState,
        showSelection = hasTrackSelection,
        selectedPlaylist = effectivePlaylist,
        selectionCount = tracksSelection.selectionCount(selectedPlaylist),
        selectedTrackCount = tracksSelection.selectedTrackIds(selectedPlaylist).size,
        visualization = shellRoute to visualization,
        selectionActions = selectionActions,
        resetPagination = resetPagination,
    )
}

@Composable
internal fun CompactLibrarySelectionBinding(
    shellHostState: ShellHostState,
    showSelection: Boolean,
    selectedPlaylist: Tag?,
    selectionCount: Int,
    selectedTrackCount: Int,
    visualization: Any,
    selectionActions: CompactSelectionBarCallbacks,
    resetPagination: () -> Unit,
) {
    // The bar state is rebuilt only when one of these four inputs changes. It is also the key of
    // the effect below, so each new state queues exactly one new request.
    val selectionContext = remember(showSelection, selectedPlaylist, selectionCount, selectedTrackCount) {
        buildSelectionBarState(
            context = selectionContext(showSelection, selectedPlaylist),
            selectedCount = selectionCount,
            mergeableCount = selectedTrackCount,
        )
    }
    // Long-lived effects read these holders, so they call the newest lambdas without being
    // restarted.
    val selectionActionsState = rememberUpdatedState(selectionActions)
    val resetPaginationState = rememberUpdatedState(resetPagination)
    LaunchedEffect(shellHostState, selectionContext) {
        shellHostState.queueRequest(selectionContext)
    }
    // Keyed only on the host, so the listener is set up once per host. When the host changes or
    // this leaves composition, the result calls clearTransient.
    DisposableEffect(shellHostState) {
        bindSelectionActions(
            shellHostState = shellHostState,
            selectionActionsState = selectionActionsState,
            scope = this,
        )
    }
    // Restarts, and so closes the drawer, whenever the host or the route–visualization pair
    // changes. The pair is compared by equals on both values.
    LaunchedEffect(shellHostState, visualization) {
        shellHostState.setDrawer(false)
    }
    // Resets pagination each time the drawer goes from open to closed.
    LaunchedEffect(shellHostState) {
        // The flag is seeded from the current value because snapshotFlow emits that same value
        // first; without the seed, the first emission would look like a transition.
        var wasOpen = shellHostState.isDrawerOpen()
        snapshotFlow { shellHostState.isDrawerOpen() }
            .collect { open ->
                if (wasOpen && !open) {
                    // Reads .value at call time, so the reset lambda from the latest composition
                    // runs.
                    resetPaginationState.value()
                }
                wasOpen = open
            }
    }
}

/**
 * The listener looks up the current callbacks on each event rather than capturing one set.
 * Disposing the returned result calls the host's clearTransient.
 */
private fun bindSelectionActions(
    shellHostState: ShellHostState,
    selectionActionsState: State<CompactSelectionBarCallbacks>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    shellHostState.setEventListener { action ->
        handleSelectionAction(selectionActionsState, action)
    }
    return object : DisposableEffectResult {
        override fun dispose() {
            shellHostState.clearTransient()
        }
    }
}

private fun handleSelectionAction(
    selectionActionsState: State<CompactSelectionBarCallbacks>,
    action: SelectionBarAction,
) {
    val selectionActions = selectionActionsState.value
    when (action) {
        is SelectionBarAction.ItemClicked -> {
            when (action.item) {
                SelectionBarItem.Playlist -> selectionActions.onAddToPlaylist()
                SelectionBarItem.Tag -> selectionActions.onAddToTag()
                SelectionBarItem.Merge -> selectionActions.onMerge()
                SelectionBarItem.Hide -> selectionActions.onHide()
                SelectionBarItem.CopyArtistAndTrack -> selectionActions.onCopyArtistAndTrack()
                SelectionBarItem.Remove -> selectionActions.onRemove()
                SelectionBarItem.Unhide -> selectionActions.onUnhide()
                // The More item and the Exit action are deliberately ignored here.
                SelectionBarItem.More -> Unit
            }
        }
        SelectionBarAction.SelectAll -> selectionActions.onSelectAll()
        SelectionBarAction.Exit -> Unit
    }
}

/**
 * The track ids are computed once, when the callbacks are built, and every lambda shares them.
 * Each bar item runs the helper whose body does that work: Hide runs the hide/exclude flow, Copy
 * runs onTagRequested, Remove runs onTagMerged, Unhide runs onRemoveFromTag, and SelectAll runs
 * removeTracks.
 */
private fun selectionActions(
    libraryController: LibraryController,
    selectedPlaylist: Tag?,
    selection: TracksSelectionUiState,
    effectivePlaylist: Tag?,
): CompactSelectionBarCallbacks {
    val selectedTrackIds = selection.selectedTrackIds(selectedPlaylist)
    return CompactSelectionBarCallbacks(
        onAddToPlaylist = {
            onPlaylistMembershipChanged(libraryController, selectedTrackIds)
        },
        onAddToTag = {
            onTagMembershipChanged(libraryController, selectedTrackIds)
        },
        onMerge = {
            onSelectionCommitted(libraryController, selectedTrackIds)
        },
        onHide = {
            onAddToPlaylist(libraryController, selectedTrackIds)
        },
        onCopyArtistAndTrack = {
            onTagRequested(libraryController, selectedTrackIds)
        },
        onRemove = {
            onTagMerged(
                effectivePlaylist = effectivePlaylist,
                selectedPlaylist = selectedPlaylist,
                libraryController = libraryController,
                tracksSelection = selection,
                selectedTrackIds = selectedTrackIds,
            )
        },
        onUnhide = {
            onRemoveFromTag(libraryController, selectedTrackIds)
        },
        onSelectAll = {
            removeTracks(libraryController, selectedPlaylist)
        },
    )
}

/**
 * The first loaded row whose track is selected becomes the anchor track, so row order picks it. If
 * no selected track is among the loaded rows, the method returns and nothing is requested.
 */
private fun applyMembership(
    libraryController: LibraryController,
    selectedTrackIds: Set<Long>,
    membershipKind: LibraryMembershipKind,
) {
    val track = libraryController.rows()
        .firstOrNull { it.track.id in selectedTrackIds }
        ?.track
        ?: return
    libraryController.onMembershipRequested(
        membershipKind,
        selectedTrackIds,
        track,
    )
}

private fun onPlaylistMembershipChanged(
    libraryController: LibraryController,
    selectedTrackIds: Set<Long>,
) {
    applyMembership(
        libraryController = libraryController,
        selectedTrackIds = selectedTrackIds,
        membershipKind = LibraryMembershipKind.Playlists,
    )
}

private fun onTagMembershipChanged(
    libraryController: LibraryController,
    selectedTrackIds: Set<Long>,
) {
    applyMembership(
        libraryController = libraryController,
        selectedTrackIds = selectedTrackIds,
        membershipKind = LibraryMembershipKind.Tags,
    )
}

private fun onSelectionCommitted(
    libraryController: LibraryController,
    selectedTrackIds: Set<Long>,
) {
    libraryController.onMergeTracks(
        selectedTrackIds,
    )
}

private fun onAddToPlaylist(
    libraryController: LibraryController,
    selectedTrackIds: Set<Long>,
) {
    // Runs in the controller's scope. It resolves the selected ids to tracks against the loaded
    // rows, applies the actions, and resets pagination only after all of them finish.
    libraryController.scope.launch {
        val viewModel = libraryController.trackListViewModel
        val actionTracks = viewModel.resolveTracks(
            selectedTrackIds,
            libraryController.rows().map { it.track },
        )
        applyLibraryActions(actionTracks, viewModel)
        viewModel.resetPagination()
    }
}

/**
 * An empty list does nothing. Several tracks get one action planned from their ids (insertion
 * order kept), applied once with the first track as anchor; for three tracks that is one call on
 * tracks[0]. A single track uses its first available Hide or Exclude action, or nothing if it has
 * neither.
 */
internal suspend fun applyLibraryActions(
    tracks: List<Track2>,
    viewModel: TrackListViewModel,
) {
    if (tracks.isEmpty()) return
    val track = tracks.singleOrNull()
    if (track == null) {
        val hiddenStateTrack = tracks.first()
        val action = LibraryActionPlanner.plan(tracks.mapTo(LinkedHashSet()) { it.id })
        viewModel.applyAction(hiddenStateTrack, action)
    } else {
        val action = viewModel.availableActions(track)
            .firstOrNull {
                it.action == TrackLibraryAction.Hide || it.action == TrackLibraryAction.Exclude
            }
            ?: return
        viewModel.applyAction(track, action)
    }
}

/**
 * Uses the same first-loaded-selected-row anchor as applyMembership. If no selected track is
 * loaded, the copy request is skipped.
 */
private fun onTagRequested(
    libraryController: LibraryController,
    selectedTrackIds: Set<Long>,
) {
    val track = libraryController.rows()
        .firstOrNull { it.track.id in selectedTrackIds }
        ?.track
        ?: return
    libraryController.onCopyArtistAndTrack(
        selectedTrackIds,
        track,
    )
}

private fun onTagMerged(
    effectivePlaylist: Tag?,
    selectedPlaylist: Tag?,
    libraryController: LibraryController,
    tracksSelection: TracksSelectionUiState,
    selectedTrackIds: Set<Long>,
) {
    // Without an effective playlist there is nothing to remove from, so the call is skipped.
    val targetPlaylist = effectivePlaylist ?: return
    // Source entries exist only when a playlist is selected: the loaded playlist rows whose
    // occurrence key is in the selection. The count passed below covers every selected key, so it
    // can be larger than the number of entries found when some selected rows are not loaded.
    val sourceEntries = selectedPlaylist
        ?.let {
            libraryController.rows()
                .mapNotNull { item -> item.playlistRow }
                .filter {
                    TagTrackMapper.occurrenceKey(it, selectedPlaylist) in
                        tracksSelection.selectedPlaylistOccurrenceKeys
                }
        }
        .orEmpty()
    libraryController.onRemoveFromPlaylist(
        targetPlaylist,
        sourceEntries,
        tracksSelection.selectedPlaylistOccurrenceKeys.size,
        selectedTrackIds.toList(),
    )
}

private fun onRemoveFromTag(
    libraryController: LibraryController,
    selectedTrackIds: Set<Long>,
) {
    libraryController.scope.launch {
        val viewModel = libraryController.trackListViewModel
        val actionTracks = viewModel.resolveTracks(
            selectedTrackIds,
            libraryController.rows().map { it.track },
        )
        applyRemovalActions(actionTracks, viewModel)
        viewModel.resetPagination()
    }
}

/**
 * Tracks are handled one by one, and each applyAction finishes before the next track starts. A
 * track with no Unhide action is skipped silently.
 */
internal suspend fun applyRemovalActions(
    tracks: List<Track2>,
    viewModel: TrackListViewModel,
) {
    tracks.forEach { track ->
        viewModel.availableActions(track)
            .firstOrNull { it.action == TrackLibraryAction.Unhide }
            ?.let { action ->
                viewModel.applyAction(track, action)
            }
    }
}

/**
 * With a playlist, the keys of all loaded playlist rows are selected, along with a supplier that
 * returns every occurrence key from the playlist view model, or an empty list on null. Without a
 * playlist, the id of every loaded row's track is selected.
 */
private fun removeTracks(
    libraryController: LibraryController,
    selectedPlaylist: Tag?,
) {
    val actionEntries = libraryController.rows()
    if (selectedPlaylist != null) {
        val viewModel = libraryController.trackListViewModel
        viewModel.selectPlaylistOccurrences(
            actionEntries.mapNotNull {
                it.playlistRow?.let { entry ->
                    TagTrackMapper.occurrenceKey(entry, selectedPlaylist)
                }
            },
            {
                libraryController.playlistViewModel.getAllOccurrenceKeys().orEmpty()
            },
        )
    } else {
        val viewModel = libraryController.trackListViewModel
        viewModel.selectTracks(
            trackIds = actionEntries
                .mapTo(LinkedHashSet()) { it.track.id },
        )
    }
}

/**
 * onSuccess runs only if action returns normally; an exception from action propagates and skips
 * it. A null onSuccess is skipped.
 */
internal suspend fun runThenNotify(
    action: suspend () -> Unit,
    onSuccess: (() -> Unit)?,
) {
    action()
    onSuccess?.invoke()
}

internal fun copyLinkAndNotify(
    link: String,
    clipboardCopier: ClipboardCopier,
    feedbackSink: FeedbackSink,
    scope: CoroutineScope,
) {
    // The feedback message appears only after copyWithRetry returns, so if the copy throws, no
    // message is shown. Because the id is fixed, each copy sends the same message id.
    scope.launch {
        clipboardCopier.copyWithRetry(link)
        feedbackSink.show(
            message = FeedbackMessage(
                id = "copy_link",
                text = "Copied link",
                iconEmphasis = false,
                autoDismiss = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Link,
            ),
        )
    }
}
