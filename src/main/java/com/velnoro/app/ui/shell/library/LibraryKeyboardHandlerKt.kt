/*
 * Maps each keyboard intent for the library table to an action and reports whether the key was
 * consumed, so a false result leaves the key to other handlers. Cursor intents share one path: a
 * target row index is computed, selectItemAt updates the selection through the tracks view model,
 * and then the list is scrolled. Row indexes count data rows only. List indexes add
 * ctx.leadingItemCount for the items placed before the first row, so every move converts between
 * the two.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagTrackMapper
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.ui.keyboard.KeyIntent
import com.velnoro.p3.ui.keyboard.ScrollPlanner
import com.velnoro.p3.ui.keyboard.VisibleItem
import com.velnoro.app.ui.screens.tracks.playlist.showPartialSelectionError
import com.velnoro.playlist.ui.dnd.DragState
import kotlinx.coroutines.launch

/**
 * Returns true when the intent was handled. Undo, Redo, ActivateSelection, Cancel and a None
 * removal return false when there is nothing to do.
 */
internal fun dispatchKeyAction(intent: KeyIntent, ctx: LibraryTableKeyboardContext): Boolean =
    when (intent) {
        KeyIntent.FocusSearch -> {
            ctx.focusSearch()
            true
        }

        KeyIntent.TogglePlayback -> {
            handlePlayPause(ctx.playbackSnapshot, ctx.selectedTrackForPlayback, ctx.togglePlayback, ctx.playSelected)
            true
        }

        KeyIntent.RemoveSelection -> handleTrackResult(ctx)

        is KeyIntent.MoveCursor -> scrollByCount(intent, ctx)

        is KeyIntent.MoveCursorByPage -> scrollByPage(intent, ctx)

        is KeyIntent.MoveCursorToEdge -> scrollToOffset(intent, ctx)

        KeyIntent.Undo ->
            if (!ctx.undoController.canUndo.value) {
                false
            } else {
                ctx.coroutineScope.launch { ctx.undoController.undo() }
                true
            }

        KeyIntent.Redo ->
            if (!ctx.undoController.canRedo.value) {
                false
            } else {
                ctx.coroutineScope.launch { ctx.undoController.redo() }
                true
            }

        KeyIntent.ActivateSelection -> {
            // The inspector opens only for a non-empty track selection. With nothing selected, the
            // key is not consumed.
            if (ctx.selectionTrackIds.isNotEmpty()) {
                ctx.openInspector()
                true
            } else {
                false
            }
        }

        KeyIntent.SelectAll -> {
            // Playlist scope selects occurrence keys, with a lambda that supplies every occurrence
            // key (empty when null). Other scopes select the snapshot track ids as a set, so
            // duplicate ids collapse.
            if (ctx.playlistScope) {
                ctx.tracksScreenViewModel.selectPlaylistOccurrences(ctx.snapshotPlaylistKeys) {
                    ctx.playlistViewModel.getAllOccurrenceKeys().orEmpty()
                }
            } else {
                ctx.tracksScreenViewModel.selectTrackIds(ctx.snapshotTrackIds.toSet())
            }
            true
        }

        KeyIntent.Cancel -> {
            // An active drag is committed, not discarded. With no drag in progress, Cancel falls
            // through as unhandled.
            if (DragState.isActive) {
                DragState.commit()
                true
            } else {
                false
            }
        }
    }

/**
 * Resolves what removing the current selection means in this scope and runs it.
 */
private fun handleTrackResult(ctx: LibraryTableKeyboardContext): Boolean =
    when (
        val pendingAction = resolveTrackRemoval(
            ctx.activePlaylist,
            ctx.selectionOccurrenceKeys,
            ctx.visiblePlaylistRows,
            ctx.currentTag,
            ctx.selectionTrackIds,
            ctx.isTagOnlyScope,
        )
    ) {
        is LibraryPendingAction.RemoveFromActivePlaylist -> {
            // The track count is always the number of resolved rows, so it matches what is
            // dispatched.
            LibraryTracksWorkArea.dispatchTracks(
                rows = pendingAction.rows,
                trackCount = pendingAction.rows.size,
                activePlaylist = pendingAction.playlist,
                playlistViewModel = ctx.playlistViewModel,
                tracksScreenViewModel = ctx.tracksScreenViewModel,
                feedbackStore = ctx.feedbackStore,
                undoController = ctx.undoController,
                scope = ctx.coroutineScope,
            )
            true
        }

        is LibraryPendingAction.RemoveFromTag -> {
            ctx.removeFromTag(pendingAction.tag, pendingAction.trackIds)
            true
        }

        is LibraryPendingAction.SelectionNotFullyLoaded -> {
            showPartialSelectionError(
                pendingAction.playlist,
                pendingAction.loadedCount,
                pendingAction.selectedCount,
                ctx.feedbackStore,
            )
            true
        }

        LibraryPendingAction.ReadOnlyList -> {
            // The feedback id is keyed by the active playlist, or else by the current tag. If
            // neither is set, the template renders "null".
            val code = ctx.activePlaylist?.let { TagKeys.keyOf(it) } ?: ctx.currentTag?.let { TagKeys.keyOf(it) }
            ctx.feedbackStore.post(
                FeedbackMessage(
                    id = "playlist-readonly-removal:$code",
                    title = "This list is read-only",
                    message = "Tracks can\u2019t be removed from this list.",
                    autoDismiss = true,
                    intent = FeedbackIntent.Warning,
                ),
            )
            true
        }

        // No removal applies, so the key is left unconsumed.
        LibraryPendingAction.None -> false
    }

private fun selectItemAt(
    index: Int,
    extend: Boolean,
    ctx: LibraryTableKeyboardContext,
): Boolean {
    // A missing row still returns true, so the key is consumed even though the selection stays
    // unchanged.
    val row = ctx.trackAtIndex(index) ?: return true
    // In playlist scope the row must resolve to a playlist item key, otherwise nothing is selected.
    val playlistKey = if (ctx.playlistScope) {
        ctx.activePlaylist?.let { tag ->
            row.playlistRow?.let { playlistRow ->
                TagTrackMapper.keyFor(playlistRow, tag)
            }
        } ?: return true
    } else {
        null
    }
    // Both the track id and the playlist key (null outside playlist scope) are passed, so either
    // kind of selection can be updated.
    ctx.tracksScreenViewModel.selectTrack(
        index,
        extend,
        ctx.playlistScope,
        ctx.snapshotTrackIds,
        ctx.snapshotPlaylistKeys,
        row.track.id,
        playlistKey,
    )
    return true
}

private fun scrollByCount(
    intent: KeyIntent.MoveCursor,
    ctx: LibraryTableKeyboardContext,
): Boolean {
    val layoutInfo = ctx.listState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    // With no laid-out items, the first visible index is used and the visible range collapses to a
    // single row.
    val realFirst = visibleItems.firstOrNull()?.index ?: ctx.listState.firstVisibleItemIndex
    val realLast = visibleItems.lastOrNull()?.index ?: realFirst
    // Converts list indexes to row indexes. For example, with leadingItemCount 2 and visible list
    // items 2..11, the rows are 0..9; leading items clamp to 0.
    val firstIndex = (realFirst - ctx.leadingItemCount).coerceAtLeast(0)
    val lastIndex = (realLast - ctx.leadingItemCount).coerceAtLeast(0)
    val nextIndex = findNextIndex(
        action = intent,
        cursorIndex = ctx.keyboardCursorIndex,
        anchorIndex = ctx.lastSelectedIndex,
        minIndex = firstIndex,
        maxIndex = lastIndex,
        focusMaxIndex = ctx.itemCount,
        isValidTarget = ctx.isTrackLoadedAt,
    )
    return if (nextIndex != null) {
        selectItemAt(nextIndex, intent.extend, ctx)
        // Converts back to a list index. For example, row 5 with two leading items is list index
        // 7.
        val listItemIndex = nextIndex + ctx.leadingItemCount
        val plan = findItemIndex(
            listItemIndex,
            ctx.headerBounds,
            layoutInfo.viewportSize.height,
            visibleItems.map {
                VisibleItem(
                    index = it.index,
                    offset = it.offset,
                    size = it.size,
                )
            },
        )
        // Scrolling happens only when findItemIndex returns a plan.
        if (plan != null) {
            ctx.scrollCoordinator.syncScroll(ctx.coroutineScope, ctx.listState, plan)
        }
        true
    } else {
        // With no valid next index the key is still consumed, and nothing moves.
        true
    }
}

private fun scrollByPage(
    intent: KeyIntent.MoveCursorByPage,
    ctx: LibraryTableKeyboardContext,
): Boolean {
    val visibleItems = ctx.listState.layoutInfo.visibleItemsInfo.map {
        VisibleItem(
            index = it.index,
            offset = it.offset,
            size = it.size,
        )
    }
    // The page size comes from the visible items and the sticky header height. The height is
    // bottom minus top, clamped at 0, and 0 when there are no header bounds.
    val pageSize = ScrollPlanner.countItemsAtOrAbove(
        visibleItems,
        ctx.headerBounds?.let { (it.bottom - it.top).toInt().coerceAtLeast(0) } ?: 0,
    )
    // The direction is clamped to one page. For example, direction 3 with pageSize 12 gives delta
    // 12, and direction 0 gives 0. The result then reuses the ordinary cursor path.
    val delta = intent.direction.coerceIn(-1, 1) * pageSize
    return scrollByCount(KeyIntent.MoveCursor(delta, intent.extend), ctx)
}

private fun scrollToOffset(
    intent: KeyIntent.MoveCursorToEdge,
    ctx: LibraryTableKeyboardContext,
): Boolean {
    // When no edge index is found, the key is consumed without any change.
    val edgeIndex = findEdgeIndex(
        intent.edge,
        ctx.itemCount,
        ctx.isTrackLoadedAt,
    ) ?: return true
    selectItemAt(edgeIndex, intent.extend, ctx)
    val listItemIndex = edgeIndex + ctx.leadingItemCount
    val headerPx = ctx.headerBounds?.let { (it.bottom - it.top).toInt().coerceAtLeast(0) } ?: 0
    // The scroll is not run here. A pending target is handed back with the list index and header
    // height, so the caller can scroll later.
    ctx.onPendingScroll(
        PendingKeyboardScroll(targetListIndex = listItemIndex, stickyHeaderHeightPx = headerPx),
    )
    return true
}
