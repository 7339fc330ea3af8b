package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.layout.PinnableContainer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.domain.core.PlaylistEntry
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.SourceLocation
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.core.dropTargetKey
import com.velnoro.p3.domain.core.playlistItemKey
import com.velnoro.p3.platform.opensubsonic.isPlayableFromServer
import com.velnoro.p3.ui.designsystem.components.SourceBadge
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.playlist.ui.dnd.TagDropRegistry
import com.velnoro.playlist.ui.dnd.TrackDragData
import com.velnoro.app.ui.screens.sources.musicservers.LocalMusicServerSourceContext
import com.velnoro.app.ui.screens.tracks.TrackListFilter
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistViewState
import com.velnoro.app.ui.screens.tracks.trackCollection
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.table.LibraryColumn

// Lays out one loaded track row: drop targets, pinning, row state, the table row
// and its expandable child rows.
@Composable
private fun LibraryLoadedTrackRow(
    item: LibraryItem,
    index: Int,
    title: String,
    regularInsertionRowKey: Int,
    lastRegularRowKey: Int,
    columns: List<LibraryColumn>,
    selectedTrackIds: Set<Long>,
    pendingPlaylistRows: Set<PlaylistItemKey>,
    findInPlaylistRow: Pair<Long, String>?,
    dropHighlightedTrackIds: Set<String>,
    trackFilter: TrackListFilter,
    tag: Tag?,
    imageArtworkByTrackId: Map<Long, List<CaptureProvenanceBadge>>,
    interactionOwnsDrag: Boolean,
    visibilityScope: TrackVisibilityScope,
    playlistViewState: PlaylistViewState,
    viewportBounds: () -> Rect,
    draggedTrackKey: String?,
    draggedPlacement: PlaylistReorderDropRegistry.Placement?,
    focusRequester: FocusRequester,
    infoTagId: Long?,
    infoTagSources: List<TrackSource>,
    isSelected: Boolean,
    isPlaying: Boolean,
    completionSourceInteracting: Boolean,
    isDragSelected: Boolean,
    dropHighlighted: Boolean = false,
    sourceBadgesFor: (Track) -> Map<SourceKind, SourceBadge>,
    selectedRows: () -> List<TrackRowModel>,
    selectedTrackIdsSnapshot: () -> Set<Long>,
    pendingPlaylistRowsSnapshot: () -> Set<PlaylistItemKey>,
    onTrackClick: (Track, Int, Boolean, Boolean) -> Unit,
    onPlaylistEntryClick: (PlaylistEntry, Int, Boolean, Boolean) -> Unit,
    onTrackPrimaryAction: (Track, Int, String, Boolean) -> Unit,
    onTrackSecondaryAction: (Track, Int, String, Boolean) -> Unit,
    onContextMenu: (Track, SourceLocation, PlaylistEntry?, Int, IntOffset) -> Unit,
    onTrackMenu: (Track, IntOffset) -> Unit,
    onSourceMenu: (Track, IntOffset) -> Unit,
    onToggleExpanded: (String) -> Unit,
    onChildClick: (Track, SourceLocation, Boolean, Boolean, Int) -> Unit,
    onChildAction: (Track, SourceLocation, Track, Boolean, Int) -> Unit,
    onReorderDrop: (TrackRowModel, List<TrackDragData.Item>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    canReorderDrop: (TrackRowModel, List<TrackDragData.Item>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    onTagDrop: (TrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean,
    onStartDrag: (String, List<Long>, Map<Long, String>) -> Boolean,
) {
    val pinnableContainer = LocalPinnableContainer.current
    // The pinned handle is keyed to the row key, so a recycled slot holding a different item
    // starts unpinned and never releases another row's pin.
    val pinnedHandle = remember(item.key) { mutableStateOf<PinnableContainer.PinnedHandle?>(null) }
    DisposableEffect(item.key) {
        // Releasing on dispose keeps a pin taken at drag start from outliving the row when its key
        // changes or it leaves composition mid-drag.
        onDispose {
            pinnedHandle.value?.release()
            pinnedHandle.value = null
        }
    }

    val track = item.track
    val info = item.info
    val resolvedTrack = info.track
    val expandable = info.expandable
    // Expansion is read from the drop-highlight set by the expansion key, and a row that is not
    // expandable never shows as expanded whatever that set holds.
    val expanded = expandable && dropHighlightedTrackIds.contains(expansionKey(item))
    val signedInAccounts = LocalMusicServerSourceContext.current.signedInAccounts
    // A track counts as playable when the current filter has it available or a signed-in server
    // account can stream it.
    val playable = isAvailable(resolvedTrack, trackFilter) || isPlayableFromServer(resolvedTrack, signedInAccounts)
    val collection = trackCollection(trackFilter)
    // Every input of the row model is a key here, so the model is rebuilt whenever any of them
    // changes and is reused otherwise.
    val row = remember(
        resolvedTrack,
        index,
        playable,
        expandable,
        expanded,
        item,
        imageArtworkByTrackId,
        visibilityScope,
        interactionOwnsDrag,
        collection,
    ) {
        toTrackRowModel(
            track = resolvedTrack,
            playable = playable,
            key = item.key,
            position = item.position,
            dragItem = item.dragItem,
            badges = imageArtworkByTrackId[track.id].orEmpty(),
            interactionOwnsDrag = interactionOwnsDrag,
            visibilityScope = visibilityScope,
            collection = collection,
            playlistEntryId = item.playlistEntry?.id,
        ).copy(expandable = expandable, expanded = expanded)
    }
    // Callbacks and data are read through updated state so the remembered registrations and row
    // actions, which outlive a recomposition, always call the latest lambdas and row.
    val currentRow = rememberUpdatedState(row)
    val currentItem = rememberUpdatedState(item)
    val currentOnTrackClick = rememberUpdatedState(onTrackClick)
    val currentOnPlaylistEntryClick = rememberUpdatedState(onPlaylistEntryClick)
    val currentOnTrackPrimaryAction = rememberUpdatedState(onTrackPrimaryAction)
    val currentOnTrackSecondaryAction = rememberUpdatedState(onTrackSecondaryAction)
    val currentOnContextMenu = rememberUpdatedState(onContextMenu)
    val currentOnTrackMenu = rememberUpdatedState(onTrackMenu)
    val currentOnSourceMenu = rememberUpdatedState(onSourceMenu)
    val currentOnToggleExpanded = rememberUpdatedState(onToggleExpanded)
    val currentOnReorderDrop = rememberUpdatedState(onReorderDrop)
    val currentCanReorderDrop = rememberUpdatedState(canReorderDrop)
    val currentOnTagDrop = rememberUpdatedState(onTagDrop)
    val currentOnStartDrag = rememberUpdatedState(onStartDrag)
    val currentSelectedRows = rememberUpdatedState(selectedRows)
    val currentSelectedTrackIdsSnapshot = rememberUpdatedState(selectedTrackIdsSnapshot)
    val currentPendingPlaylistRowsSnapshot = rememberUpdatedState(pendingPlaylistRowsSnapshot)
    val currentViewportBounds = rememberUpdatedState(viewportBounds)
    val currentTag = rememberUpdatedState(tag)
    val currentOnChildClick = rememberUpdatedState(onChildClick)
    val currentOnChildAction = rememberUpdatedState(onChildAction)

    // Rows of a reorderable playlist accept dropped tracks; the first regular row
    // only takes a drop before it when it is also the first row of the list.
    val reorderRegistration = if (tag != null && playlistViewState.reorderEnabled && item.dragItem != null) {
        val placements = buildSet {
            // Before is left out only for the first regular row when it is not at index 0; when
            // regularInsertionRowKey is 0 that row still accepts Before, so the list head stays
            // reachable.
            if (index != regularInsertionRowKey || regularInsertionRowKey == 0) {
                add(PlaylistReorderDropRegistry.Placement.Before)
            }
            add(PlaylistReorderDropRegistry.Placement.After)
        }
        // Keying on the placement set re-registers the row when its Before eligibility changes,
        // for example after a reorder moves it into or out of the first regular slot.
        remember(row.key, placements) {
            PlaylistReorderDropRegistry.register(
                { payload, placement -> currentCanReorderDrop.value(currentRow.value, payload, placement) },
                placements,
                { payload, placement -> currentOnReorderDrop.value(currentRow.value, payload, placement) },
                row.key,
            )
        }
    } else {
        null
    }
    // The last regular row also owns drops after the end of the list.
    val lastRowRegistration = if (reorderRegistration != null && index == lastRegularRowKey) {
        remember(row.key) {
            PlaylistReorderDropRegistry.register(
                { payload, placement -> currentCanReorderDrop.value(currentRow.value, payload, placement) },
                setOf(PlaylistReorderDropRegistry.Placement.After),
                { payload, placement -> currentOnReorderDrop.value(currentRow.value, payload, placement) },
                row.key,
                PlaylistReorderDropRegistry.Placement.After,
            )
        }
    } else {
        null
    }
    // Tag drops are registered for every row of a tag view, even when reordering is off or the
    // item cannot be dragged.
    val tagRegistration = if (tag != null) {
        remember(row.key) {
            TagDropRegistry.register(
                { placement -> currentOnTagDrop.value(currentRow.value, placement) },
                dropTargetKey(tag),
                row.key,
            )
        }
    } else {
        null
    }
    // Each registration is unregistered in its own effect keyed by that registration, so a
    // replaced registration is removed as soon as a new one takes its place and none are left
    // behind when the row leaves.
    DisposableEffect(reorderRegistration) {
        onDispose {
            if (reorderRegistration != null) {
                PlaylistReorderDropRegistry.unregister(reorderRegistration)
            }
        }
    }
    DisposableEffect(lastRowRegistration) {
        onDispose {
            if (lastRowRegistration != null) {
                PlaylistReorderDropRegistry.unregister(lastRowRegistration)
            }
        }
    }
    DisposableEffect(tagRegistration) {
        onDispose {
            if (tagRegistration != null) {
                TagDropRegistry.unregister(tagRegistration)
            }
        }
    }
    val dropBounds = remember { TrackRowDropBounds() }
    if (lastRowRegistration != null) {
        // The end-of-list target follows the viewport, so its bounds are republished on every
        // viewport change and not only when the row moves.
        LaunchedEffect(lastRowRegistration) {
            snapshotFlow { currentViewportBounds.value() }.collect { viewport ->
                dropBounds.publishViewport(lastRowRegistration, viewport)
            }
        }
    }
    val insertionLine = insertionLineFor(
        row.key,
        title,
        index == regularInsertionRowKey,
        draggedTrackKey,
        draggedPlacement,
    )
    // Compact chrome adds a long-press style menu action that opens the track menu; other chromes
    // pass null for it.
    val compact = LocalShellChrome.current == ShellChrome.Compact
    // Row actions capture index and compact directly, so they are keys; everything else is read
    // through updated state at call time.
    val rowActions = remember(row.key, index, compact) {
        LibraryRowActions(
            { toggle, extend ->
                val entry = currentItem.value.playlistEntry
                // Playlist rows report clicks as entry clicks so duplicates of the same track stay
                // distinct; other rows report the track.
                if (entry != null) {
                    currentOnPlaylistEntryClick.value(entry, index, toggle, extend)
                } else {
                    currentOnTrackClick.value(currentItem.value.track, index, toggle, extend)
                }
            },
            { currentOnTrackPrimaryAction.value(currentItem.value.track, index, currentRow.value.key, false) },
            { currentOnTrackSecondaryAction.value(currentItem.value.track, index, currentRow.value.key, false) },
            { offset: IntOffset ->
                currentOnContextMenu.value(
                    currentItem.value.track,
                    currentItem.value.info.location,
                    currentItem.value.playlistEntry,
                    index,
                    offset,
                )
            },
            { offset: IntOffset -> currentOnTrackMenu.value(currentItem.value.track, offset) },
            { offset: IntOffset -> currentOnSourceMenu.value(currentItem.value.track, offset) },
            if (compact) {
                { offset: IntOffset -> currentOnTrackMenu.value(currentItem.value.track, offset) }
            } else {
                null
            },
            { currentOnToggleExpanded.value(expansionKey(currentItem.value)) },
            { _: Offset ->
                focusRequester.requestFocus()
                // Keep the row composed while it is being dragged out of view.
                if (pinnedHandle.value == null) {
                    pinnedHandle.value = pinnableContainer?.pin()
                }
                // In a tag view the dragged ids come from pending playlist rows, so a track
                // selected twice is dragged twice; elsewhere they come from the selected track id
                // set.
                val draggedTrackIds = if (currentTag.value != null) {
                    currentPendingPlaylistRowsSnapshot.value().map { it.trackId }
                } else {
                    currentSelectedTrackIdsSnapshot.value().toList()
                }
                // If several selected rows share a track id, associate keeps the last row's key
                // for it.
                val rowKeys = currentSelectedRows.value().associate { it.trackId to it.key }
                currentOnStartDrag.value(currentRow.value.key, draggedTrackIds, rowKeys)
            },
            { _: Offset -> },
            {
                pinnedHandle.value?.release()
                pinnedHandle.value = null
            },
            {
                pinnedHandle.value?.release()
                pinnedHandle.value = null
            },
        )
    }
    Column(
        modifier = Modifier
            .drawWithContent {
                drawContent()
                // The insertion line is drawn after the content so it sits on top of the row.
                drawInsertionLine(insertionLine)
            }
            .onGloballyPositioned { coordinates ->
                dropBounds.onPositioned(
                    coordinates,
                    currentViewportBounds.value(),
                    reorderRegistration,
                    tagRegistration,
                    lastRowRegistration,
                )
            },
    ) {
        // Playlist rows are selected by their entry key, other rows by track id.
        val selected = item.playlistEntry?.let { entry ->
            tag?.let { pendingPlaylistRows.contains(playlistItemKey(entry, it)) }
        } ?: selectedTrackIds.contains(track.id)
        // Source badges are cached per track, so a new sourceBadgesFor alone does not recompute
        // them.
        val sourceBadges = remember(track) { sourceBadgesFor(track) }
        TrackTableRow(
            row,
            columns,
            selected,
            infoTagId,
            infoTagSources,
            isSelected,
            isPlaying,
            completionSourceInteracting,
            isDragSelected,
            dropHighlighted,
            rowActions,
            sourceBadges,
        )
        // Child rows get the latest callbacks and item from the updated state, read when the child
        // content composes.
        LibraryExpandedChildRows(track.id, expanded) {
            LibraryTrackChildRows(
                info,
                trackFilter,
                signedInAccounts,
                tag,
                visibilityScope,
                interactionOwnsDrag,
                collection,
                index,
                findInPlaylistRow,
                track,
                selectedTrackIds,
                columns,
                infoTagId,
                infoTagSources,
                isSelected,
                isPlaying,
                completionSourceInteracting,
                isDragSelected,
                dropHighlighted,
                row,
                currentOnChildClick.value,
                currentItem.value,
                currentOnChildAction.value,
                currentOnTrackSecondaryAction.value,
                currentOnContextMenu.value,
                currentOnTrackMenu.value,
                currentOnSourceMenu.value,
                sourceBadgesFor,
            )
        }
    }
}
