/*
 * Renders the rows of the library track table that a paged lazy list shows, and wires each row's
 * clicks, menus and drag-and-drop to caller callbacks. LibraryTrackListItem picks the loaded item
 * for a slot, or a placeholder, and hands it to LibraryLoadedTrackRow. That row builds its model,
 * registers with the reorder and tag drop registries, publishes its window bounds after each
 * layout, and draws the table row plus any linked child rows through loadedTrackRowContent.
 * Callbacks sit in rememberUpdatedState holders, so actions remembered under stable keys call the
 * newest lambdas and read the newest row when they fire. A drag opens in startDragSession, which
 * fills the shared DragState and pins the row, and resolves in handleDragRelease; each
 * registration is undone in a DisposableEffect when the row leaves composition or the registration
 * changes.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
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
import com.velnoro.p3.domain.core.PlaylistEntry
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.SourceLocation
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.shell.library.CaptureRowOptions
import com.velnoro.p3.ui.shell.library.renderTableRow
import com.velnoro.p3.ui.shell.library.LibraryExpandedChildRows
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.core.dropTargetKey
import com.velnoro.p3.domain.core.playlistItemKey
import com.velnoro.p3.platform.opensubsonic.isPlayableFromServer
import com.velnoro.p3.ui.designsystem.components.SourceBadge
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.app.ui.screens.sources.musicservers.LocalMusicServerSourceContext
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.table.LibraryColumn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.paging.compose.LazyPagingItems
import com.velnoro.player.ui.components.PagingKeys
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.playlist.ui.shell.sharedplaylist.sharedListIdsLocal
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderEligibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.PlaylistRow
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.core.TrackSourceSettings
import com.velnoro.p3.domain.core.tagDragKey
import com.velnoro.p3.domain.section.TrackSectionPage
import com.velnoro.p3.platform.opensubsonic.isExcluded
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentSecondary.BrandAccent
import com.velnoro.playlist.ui.dnd.DragBoundsRegistry
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.DropTargetRegistry
import com.velnoro.app.ui.shell.sidebar.stripSidebarPrefix

// Splits items into top-level rows and group children keyed by group, and collects
// track ids in display order, including the children of expanded rows.
internal fun partitionTracks(
    loaded: List<PendingCaptureListItemUiModel>,
    expanded: Set<String>,
): TrackPartition {
    // Items flagged as group children never become top-level rows; they can only be reached
    // through childrenByKey.
    val ungrouped = loaded.filter { !it.isGroupChild }
    val children = loaded.filter { it.isGroupChild }
    // Children with no groupPostId are filed under the empty-string key.
    val childrenByKey = children.groupBy { it.groupPostId.orEmpty() }
    // Order follows ungrouped: each top-level id, then the ids of the children filed under its
    // pendingCaptureId, added only if that row's rowKey is in expanded. Example: rows A and B,
    // with A expanded and children c1 and c2 filed under A's id, give [A, c1, c2, B].
    val trackIds = buildList {
        ungrouped.forEach { item ->
            add(item.stableTrackId)
            if (expanded.contains(item.rowKey)) {
                addAll(childrenByKey[item.pendingCaptureId].orEmpty().map { it.stableTrackId })
            }
        }
    }
    // trackIds is shared by every row built from this partition, so each row reports the same
    // ordered list.
    return TrackPartition(ungrouped, childrenByKey, trackIds)
}

internal fun createTrackRow(
    item: PendingCaptureListItemUiModel,
    index: Int,
    trackIds: List<Long>,
    syncRevLabelsEnabled: Boolean,
    onItemClick: (String) -> Unit,
    onTrackItemAction: (Long, Int, Boolean, Boolean, List<Long>) -> Unit,
    onTrackItemOffsetAction: (PendingCaptureListItemUiModel, Int, IntOffset, List<Long>) -> Unit,
): CaptureRowOptions {
    // Negative indexes are clamped, so an index of -1 reaches both callbacks as position 0.
    val position = index.coerceAtLeast(0)
    // Both action lambdas capture item, position and trackIds when they are created; the row key
    // is only read when the click lambda runs.
    return CaptureRowOptions(
        { firstFlag: Boolean, secondFlag: Boolean ->
            onTrackItemAction(item.stableTrackId, position, firstFlag, secondFlag, trackIds)
        },
        { offset: IntOffset ->
            onTrackItemOffsetAction(item, position, offset, trackIds)
        },
        syncRevLabelsEnabled,
        { onItemClick(item.rowKey) },
    )
}

// Lays out one loaded track row: drop targets, pinning, row state, the table row
// and its expandable child rows.
@Composable
private fun LibraryLoadedTrackRow(
    item: LibraryItem,
    index: Int,
    title: String?,
    regularInsertionRowKey: Int,
    lastRegularRowKey: Int,
    columns: List<LibraryColumn>,
    selectedTrackIds: Set<Long>,
    pendingPlaylistRows: Set<PlaylistItemKey>,
    findInPlaylistRow: Pair<Long, String>?,
    dropHighlightedTrackIds: Set<String>,
    trackFilter: TrackScope,
    tag: Tag?,
    imageArtworkByTrackId: Map<Long, List<CaptureProvenanceBadge>>,
    interactionOwnsDrag: Boolean,
    visibilityScope: TrackVisibilityScope,
    playlistViewState: PlaylistReorderEligibility,
    viewportBounds: () -> Rect?,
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
    sourceBadgesFor: (Track2) -> Map<SourceKind, SourceBadge>,
    selectedRows: () -> List<LibraryTrackRowModel>,
    selectedTrackIdsSnapshot: () -> Set<Long>,
    pendingPlaylistRowsSnapshot: () -> Set<PlaylistItemKey>,
    onTrackClick: (Track2, Int, Boolean, Boolean) -> Unit,
    onPlaylistEntryClick: (Track, Int, Boolean, Boolean) -> Unit,
    onTrackPrimaryAction: (Track2, Int, String, Boolean) -> Unit,
    onTrackSecondaryAction: (Track2, Int, String, Boolean) -> Unit,
    onContextMenu: (Track2, SourceLocation?, Track?, Int, IntOffset) -> Unit,
    onTrackMenu: (Track2, IntOffset) -> Unit,
    onSourceMenu: (Track2, IntOffset) -> Unit,
    onToggleExpanded: (String) -> Unit,
    onChildClick: (Track2, SourceLocation, Boolean, Boolean, Int) -> Unit,
    onChildAction: (Track2, SourceLocation, Track2, Boolean, Int) -> Unit,
    onReorderDrop: (LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    canReorderDrop: (LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    onTagDrop: (LibraryTrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean,
    onStartDrag: (String, List<Long>, Map<Long, String>) -> Boolean,
) {
    // The container is read during composition because startDragSession runs later from a gesture
    // callback, where composition locals cannot be read.
    val pinnableContainer = LocalPinnableContainer.current
    // Holds the pin taken while this row is being dragged; a fresh holder is made whenever the row
    // key changes.
    val pinnedHandle = remember(item.rowKey) { mutableStateOf<PinnableContainer.PinnedHandle?>(null) }
    // Releases any pin still held when the row leaves composition or its key changes, so an
    // unfinished drag does not keep the row pinned.
    DisposableEffect(item.rowKey) {
        onDispose {
            pinnedHandle.value?.release()
            pinnedHandle.value = null
        }
    }

    val track = item.track
    val resolvedTrack = track
    // A track that others were combined into opens them under its row.
    val expandable = track.links.size > 1
    // A row opens only when it has several links and its key is in dropHighlightedTrackIds; a
    // single-link row stays closed even if its key is listed.
    val expanded = expandable && dropHighlightedTrackIds.contains(item.rowKey)
    val signedInAccounts = LocalMusicServerSourceContext.current.signedInAccounts
    // A track counts as playable if it can play by itself or through one of the signed-in music
    // server accounts.
    val playable = resolvedTrack.canPlay || isPlayableFromServer(resolvedTrack, signedInAccounts)
    // One settings instance is kept for the row's lifetime and passed to the child rows, where it
    // is also a remember key.
    val collection = remember { TrackSourceSettings() }
    // The row model is rebuilt only when one of these keys changes; playable, expandable and
    // expanded are written over whatever the builder returned.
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
        // Artwork badges are looked up by track id and are empty when the map has no entry for it.
        TrackListHelpers.buildTrackUiModel(
            track = resolvedTrack,
            isUnavailable = !playable,
            rowKey = item.rowKey,
            orderRank = item.orderRank,
            playlistDragItem = item.playlistDragItem,
            captureBadges = imageArtworkByTrackId[track.id].orEmpty(),
            visibilityScope = visibilityScope,
        ).copy(canPlay = playable, hasChildren = expandable, isExpanded = expanded)
    }
    // From here on, each callback and value is wrapped so that remembered lambdas and registry
    // callbacks read the latest one when they run. Without these, a recomposition with new lambdas
    // would leave the drop and click handlers calling the ones captured at registration.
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
    val reorderRegistration = if (tag != null && playlistViewState.canReorder && item.playlistDragItem != null) {
        // Example: with regularInsertionRowKey 3, row 3 registers only After while rows 2 and 4
        // register Before and After; with regularInsertionRowKey 0, row 0 keeps Before as well.
        val placements = buildSet {
            if (index != regularInsertionRowKey || regularInsertionRowKey == 0) {
                add(PlaylistReorderDropRegistry.Placement.Before)
            }
            add(PlaylistReorderDropRegistry.Placement.After)
        }
        // Keyed on the placement set, so an index change that adds or removes Before makes a new
        // registration; the DisposableEffect keyed on the old registration then unregisters it.
        remember(row.rowKey, placements) {
            PlaylistReorderDropRegistry.register(
                { payload, placement -> currentCanReorderDrop.value(currentRow.value, payload, placement) },
                placements,
                { payload, placement -> currentOnReorderDrop.value(currentRow.value, payload, placement) },
                row.rowKey,
            )
        }
    } else {
        null
    }
    // The last regular row also owns drops after the end of the list.
    val lastRowRegistration = if (reorderRegistration != null && index == lastRegularRowKey) {
        // A second registration under the same row key, passing After as an extra argument; its
        // bounds are the gap below the row, set in updateRowBounds.
        remember(row.rowKey) {
            PlaylistReorderDropRegistry.register(
                { payload, placement -> currentCanReorderDrop.value(currentRow.value, payload, placement) },
                setOf(PlaylistReorderDropRegistry.Placement.After),
                { payload, placement -> currentOnReorderDrop.value(currentRow.value, payload, placement) },
                row.rowKey,
                PlaylistReorderDropRegistry.Placement.After,
            )
        }
    } else {
        null
    }
    // Every row shown under a tag accepts tag drops, whether or not the playlist can be reordered.
    val tagRegistration = if (tag != null) {
        remember(row.rowKey) {
            DropTargetRegistry.register(
                { placement -> currentOnTagDrop.value(currentRow.value, placement) },
                dropTargetKey(tag),
                row.rowKey,
            )
        }
    } else {
        null
    }
    // Each effect is keyed on its registration, so a replaced or removed registration is
    // unregistered once the next one exists.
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
                DropTargetRegistry.unregister(tagRegistration)
            }
        }
    }
    // Latest window bounds of this row, written by updateRowBounds and handed to
    // DropRectCollector.
    val dropBounds = remember { BoundsState() }
    if (lastRowRegistration != null) {
        // Collects the list viewport bounds each time they change and feeds them, together with
        // this row's bounds state and the gap registration, to DropRectCollector.
        LaunchedEffect(lastRowRegistration) {
            snapshotFlow { currentViewportBounds.value() }.collect(DropRectCollector(lastRowRegistration, dropBounds))
        }
    }
    // The result decides in drawInsertionLine whether a line is drawn at the top edge, at the
    // bottom edge or not at all.
    val insertionLine = insertionLineFor(
        row.rowKey,
        title,
        index == regularInsertionRowKey,
        draggedTrackKey,
        draggedPlacement,
    )
    // Compact chrome fills an extra action slot with the track menu; in any other chrome that slot
    // is null.
    val compact = LocalShellChrome.current == ShellChrome.Compact
    // Remembered only on row key, index and chrome; every other input is read through the
    // updated-state holders when an action fires.
    val rowActions = remember(row.rowKey, index, compact) {
        LibraryTableRowActions(
            { toggle, extend ->
                val entry = currentItem.value.playlistRow
                // A playlist entry row reports its entry, and any other row reports its track;
                // both use the index captured when the actions were remembered.
                if (entry != null) {
                    currentOnPlaylistEntryClick.value(entry, index, toggle, extend)
                } else {
                    currentOnTrackClick.value(currentItem.value.track, index, toggle, extend)
                }
            },
            { currentOnTrackPrimaryAction.value(currentItem.value.track, index, currentRow.value.rowKey, false) },
            { currentOnTrackSecondaryAction.value(currentItem.value.track, index, currentRow.value.rowKey, false) },
            { offset: IntOffset ->
                currentOnContextMenu.value(
                    currentItem.value.track,
                    currentItem.value.track.links.firstOrNull(),
                    currentItem.value.playlistRow,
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
            { currentOnToggleExpanded.value(currentItem.value.rowKey) },
            // A drag carries the selection (startDragSession); released over a sidebar list it hands the
            // tracks to [onStartDrag] with that list's key (handleDragRelease).
            { pos: Offset ->
                startDragSession(
                    focusRequester, currentRow, currentTag, currentSelectedRows, currentSelectedTrackIdsSnapshot,
                    pinnedHandle, pinnableContainer, currentPendingPlaylistRowsSnapshot, currentViewportBounds,
                    currentOnStartDrag, pos,
                )
            },
            { pos: Offset -> commitDragPointer(pos) },
            { releasePinnedHandle(pinnedHandle) },
            // A cancelled drag ends without a drop, as Escape ends one.
            { DragState.commit(); clearPinnedHandle(pinnedHandle) },
        )
    }
    // drawWithContent paints the insertion line over the row, and onGloballyPositioned pushes the
    // new bounds to every registration after each layout.
    Column(
        modifier = Modifier
            .drawWithContent {
                drawInsertionLine(insertionLine)
            }
            .onGloballyPositioned { coordinates ->
                updateRowBounds(
                    dropBounds,
                    reorderRegistration,
                    tagRegistration,
                    lastRowRegistration,
                    currentViewportBounds,
                    coordinates,
                )
            },
    ) {
        // Playlist rows are selected by their entry key, other rows by track id.
        val selected = item.playlistRow?.let { entry ->
            tag?.let { pendingPlaylistRows.contains(playlistItemKey(entry.positionEntry, it)) }
        } ?: selectedTrackIds.contains(track.id)
        // Badges are recomputed only when track changes, not when sourceBadgesFor changes.
        val sourceBadges = remember(track) { sourceBadgesFor(track) }
        renderTableRow(
            row,
            columns,
            selected,
            infoTagId,
            infoTagSources,
            hasChildren = row.hasChildren,
            unavailable = row.unavailable,
            canPlay = row.canPlay,
            expanded = row.isExpanded,
            isPlaying = isPlaying,
            actions = rowActions,
            sourceActions = sourceBadges,
        )
        // Each page item stands for one link: the child is a copy of the parent track narrowed to
        // that link's sources, with a one-element link list.
        LibraryExpandedChildRows(track.id, expanded) {
            loadedTrackRowContent(
                TrackSectionPage(track.links.map { link -> TrackSectionPage.Item(link, track.copy(sources = link.sources, links = listOf(link))) }),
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
                currentOnChildClick,
                currentItem,
                currentOnChildAction,
                currentOnTrackSecondaryAction,
                currentOnContextMenu,
                currentOnTrackMenu,
                currentOnSourceMenu,
                sourceBadgesFor,
            )
        }
    }
}

// Row modifiers, capture-key tracking, paging key helpers and the loading and error rows
// used by the lazy track column.
private val LocalArrivalAlpha = compositionLocalOf<State<Float?>> { mutableStateOf(null) }

/**
 * Tints the row while its id is in the recently changed set, fading out once it leaves.
 */
@Composable
private fun Modifier.recentChangeTint(id: Long?): Modifier {
    // The set comes from a composition local that holds state, so reading it here recomposes the
    // row when the set changes.
    val highlighted = id != null &&
        id in sharedListIdsLocal.current.value
    // Fades in to 0.14 over 150 ms when the id enters the set, and back to 0 over 900 ms after it
    // leaves.
    val alpha by animateFloatAsState(
        targetValue = if (highlighted) 0.14f else 0f,
        animationSpec = tween(durationMillis = if (highlighted) 150 else 900),
        label = "recentChangeTint",
    )
    // Once fully faded the draw modifier is skipped, so rows without a tint add no drawing step.
    if (alpha == 0f) return this
    val tint = DesignColors.ContrastTheme.ContrastSecondary.tone1
    return drawWithContent {
        drawContent()
        drawRect(color = tint, alpha = alpha)
    }
}

/** Keys that appeared after the first composition; the initial keys are not counted as arrivals. */
@Composable
internal fun rememberArrivedCaptureKeys(currentKeys: List<String>): Set<String> {
    // Plain sets, not snapshot state: changing them never triggers recomposition, and both last
    // for the caller's time in composition.
    val seen = remember { mutableSetOf<String>() }
    val arrived = remember { mutableSetOf<String>() }
    // The first call takes the keys as a baseline and reports nothing; if that first list is
    // empty, seen stays empty and the next call is treated as the baseline again.
    if (seen.isEmpty()) {
        seen.addAll(currentKeys)
        return arrived
    }
    // Example: baseline [a, b], then [a, b, c] adds c to arrived; a later [c, d] adds d, and c
    // stays in arrived because the set never shrinks.
    for (key in currentKeys) {
        if (seen.add(key)) arrived.add(key)
    }
    return arrived
}

/**
 * Fades an arrived item from transparent to opaque over 220 ms; isArrived is only read when the
 * Animatable is first created, so later changes have no effect.
 */
@Composable
internal fun Modifier.captureArrivalFade(isArrived: Boolean): Modifier {
    val alpha = remember { Animatable(if (isArrived) 0f else 1f) }
    // Runs once while the item stays composed; an item that had not arrived starts at 1 and skips
    // the animation.
    LaunchedEffect(Unit) {
        if (alpha.value < 1f) {
            alpha.animateTo(1f, tween(durationMillis = 220))
        }
    }
    // A graphics layer is only added while the fade is still running.
    return if (alpha.value < 1f) {
        graphicsLayer { this.alpha = alpha.value }
    } else {
        this
    }
}

/** Row keys for the loaded snapshot; placeholders get slot keys and repeated keys a per-slot suffix. */
internal fun LazyPagingItems<LibraryItem>.toPagingSnapshot(): PagingKeys {
    // Slot indexes include the leading placeholders, so every key is tied to an absolute position
    // in the full list.
    val snapshotList = itemSnapshotList
    val placeholdersBefore = snapshotList.placeholdersBefore
    val items = snapshotList.items
    val rowKeys = ArrayList<String>(items.size)
    val keyOccurrences = HashMap<String, Int>(items.size)
    var itemIndex = 0
    val size = items.size
    while (itemIndex < size) {
        val item = items[itemIndex]
        val slotIndex = placeholdersBefore + itemIndex
        val rowKey = item?.rowKey
        // A null entry inside the loaded range gets a key from its slot, such as placeholder_6.
        if (rowKey == null) {
            rowKeys += "placeholder_$slotIndex"
        } else {
            // Example: placeholdersBefore 5 and keys [a, b, a] give a, b and a#dup7; the first
            // occurrence keeps its plain key and the lazy keys stay unique.
            val occurrence = keyOccurrences.getOrPut(rowKey) { 0 }
            keyOccurrences[rowKey] = occurrence + 1
            rowKeys += if (occurrence == 0) rowKey else "$rowKey#dup$slotIndex"
        }
        itemIndex++
    }
    return PagingKeys(
        placeholdersBefore = placeholdersBefore,
        loadedKeys = rowKeys,
    )
}

/**
 * Absolute index of the first loaded item, equal to the number of leading placeholders.
 */
private fun LazyPagingItems<LibraryItem>.firstLoadedIndex(): Int =
    itemSnapshotList.placeholdersBefore

/**
 * Absolute index of the last loaded item: 5 placeholders and 3 items give 7, while no items give
 * one below the placeholder count.
 */
private fun LazyPagingItems<LibraryItem>.lastLoadedIndex(): Int {
    val snapshotList = itemSnapshotList
    return snapshotList.placeholdersBefore + snapshotList.items.lastIndex
}

/**
 * True when at least one item is loaded, the condition under which the two index helpers above
 * point at a real item.
 */
private fun LazyPagingItems<LibraryItem>.hasLoadedItems(): Boolean =
    itemSnapshotList.items.isNotEmpty()

/**
 * Fills the list's full height with one of three layouts, tried in order: the restore hold
 * skeleton when the table is held and a skeleton is wanted, the compact loading rows while
 * loading, otherwise the initial loading rows.
 */
@Composable
internal fun trackColumnContent(
    tablePopulation: LibraryTablePopulation,
    items: List<LibraryColumn>,
    isLoading: Boolean,
    scope: LazyItemScope,
) {
    // fillParentMaxHeight only exists on LazyItemScope, so the modifier is built inside that
    // scope.
    val fillMaxHeight = with(scope) { Modifier.fillParentMaxHeight() }
    when {
        tablePopulation.holdTable && tablePopulation.showSkeleton -> {
            // Progress comes from LocalArrivalAlpha, whose default state holds null when no value
            // is provided.
            LibraryRestoreHoldRows(
                columns = items,
                restoringStatusText = tablePopulation.restoringLabel,
                restoringProgress = LocalArrivalAlpha.current.value,
                modifier = fillMaxHeight,
            )
        }

        isLoading -> {
            CompactLibraryLoadingRows(
                modifier = fillMaxHeight,
            )
        }

        else -> {
            LibraryInitialLoadingRows(
                columns = items,
                modifier = fillMaxHeight,
            )
        }
    }
}

/**
 * The error row scrolls horizontally with the table unless the width is locked; its retry button
 * calls retry on the paging items.
 */
@Composable
internal fun paginatedRowContainer(
    isWidthLocked: Boolean,
    horizontalScrollState: ScrollState,
    items: LazyPagingItems<LibraryItem>,
    scope: LazyItemScope,
) {
    val scrollModifier = Modifier
        .fillMaxWidth()
        .then(if (isWidthLocked) Modifier else Modifier.horizontalScroll(horizontalScrollState))
    Box(scrollModifier) {
        LibraryTableErrorRow(
            onRetry = items::retry,
        )
    }
}

// One item of the library track list: the loaded row, or a placeholder while its page is loading.
@Composable
internal fun LazyItemScope.LibraryTrackListItem(
    items: LazyPagingItems<LibraryItem>,
    rowKeys: RowKeyIndex?,
    tag: Tag?,
    animateRows: Boolean,
    compact: Boolean,
    horizontalScrollState: ScrollState,
    columns: List<LibraryColumn>,
    selectedKeys: Set<Long>,
    pendingTrackKeys: Set<PlaylistItemKey>,
    dropHintBounds: Pair<Long, String>?,
    recentlyArrivedKeys: Set<String>,
    trackScope: TrackScope,
    cellPlacements: Map<Long, List<CaptureProvenanceBadge>>,
    visibilityEnabled: Boolean,
    visibilityScope: TrackVisibilityScope,
    reorderEligibility: PlaylistReorderEligibility,
    boundsState: State<Rect?>,
    activeSelectionKey: String?,
    dropPlacement: PlaylistReorderDropRegistry.Placement?,
    focusRequester: FocusRequester,
    activePlaylistId: Long?,
    sourceReorderKeys: List<TrackSource>,
    selectMode: Boolean,
    reorderEnabled: Boolean,
    showCellBorder: Boolean,
    previewEnabled: Boolean,
    compactTrackRows: Boolean,
    onEvent: (Track2) -> Map<SourceKind, SourceBadge>,
    trackItemsState: State<Map<Long, List<CaptureProvenanceBadge>>>,
    selectedKeysState: State<Set<Long>>,
    pendingKeysState: State<Set<PlaylistItemKey>>,
    onRowTap: (Track2, Int, Boolean, Boolean) -> Unit,
    onRowLongPress: (Track, Int, Boolean, Boolean) -> Unit,
    onRowDoubleTap: (Track2, Int, String, Boolean) -> Unit,
    onRowContextMenu: (Track2, Int, String, Boolean) -> Unit,
    onCellTap: (Track2, SourceLocation?, Track?, Int, IntOffset) -> Unit,
    onDragStart: (Track2, IntOffset) -> Unit,
    onDragEnd: (Track2, IntOffset) -> Unit,
    onTrackActivate: (String) -> Unit,
    onDrop: (Track2, SourceLocation, Boolean, Boolean, Int) -> Unit,
    onDropToPlaylist: (Track2, SourceLocation, Track2, Boolean, Int) -> Unit,
    dropTargetsState: State<(LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
    dropWithPlacementState: State<(LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
    dropPlacementState: State<(LibraryTrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean>,
    keyedDropState: State<(String, List<Long>, Map<Long, String>) -> Boolean>,
    rowExtentState: State<Int>,
    rowCountState: State<Int>,
    index: Int
) {
    // getRowAt gives null for a slot whose page has not loaded yet; the placeholder branches below
    // handle that case.
    val row = getRowAt(items, index, rowKeys)
    // Placement animation runs only for rows shown under a tag, and only when animateRows is set.
    val itemModifier = Modifier.then(
        if (tag != null && animateRows) Modifier.animateItem() else Modifier
    )
    // The tint is keyed on the loaded row's track id, so placeholders, with a null id, are never
    // tinted.
    Box(
        modifier = itemModifier.recentChangeTint(row?.track?.id)
            .fillMaxWidth()
            .then(if (compact) Modifier else Modifier.horizontalScroll(horizontalScrollState))
    ) {
        if (row != null) {
            // State-backed values are passed as lambdas that read their state when called, so the
            // row sees current bounds, selection and drop callbacks without being recomposed for
            // them.
            LibraryLoadedTrackRow(
                row,
                index,
                nextItemText(index, items.itemSnapshotList.size, { position -> pagedItemText(items, rowKeys, position) }),
                rowExtentState.value,
                rowCountState.value,
                columns,
                selectedKeys,
                pendingTrackKeys,
                dropHintBounds,
                recentlyArrivedKeys,
                trackScope,
                tag,
                cellPlacements,
                visibilityEnabled,
                visibilityScope,
                reorderEligibility,
                { readVisibleBounds(boundsState) },
                activeSelectionKey,
                dropPlacement,
                focusRequester,
                activePlaylistId,
                sourceReorderKeys,
                selectMode,
                reorderEnabled,
                showCellBorder,
                previewEnabled,
                compactTrackRows,
                onEvent,
                { buildTrackItems(items, rowKeys, trackItemsState, visibilityEnabled, visibilityScope, trackScope) },
                { readSelectedKeys(selectedKeysState) },
                { readPendingKeys(pendingKeysState) },
                onRowTap,
                onRowLongPress,
                onRowDoubleTap,
                onRowContextMenu,
                onCellTap,
                onDragStart,
                onDragEnd,
                onTrackActivate,
                onDrop,
                onDropToPlaylist,
                { key, targets, placement -> canDropWithTargets(dropTargetsState, key, targets, placement) },
                { key, targets, placement -> canDropWithPlacement(dropWithPlacementState, key, targets, placement) },
                { key, placement -> canDropOnPlacement(dropPlacementState, key, placement) },
                { key, targets, placements -> isKeyedDropAllowed(keyedDropState, key, targets, placements) }
            )
        } else if (compact) {
            // Placeholder for an unloaded slot: a single compact loading row, or a skeleton row
            // laid out on the table columns.
            CompactLibraryLoadingRows(rowCount = 1)
        } else {
            LibraryLoadingRow(columns, rememberTangleTableSkeletonColor())
        }
    }
}

// Dispose side of a row's drop registration: drops [key] when the row leaves composition.
private fun DisposableEffectScope.unregisterOnDispose(key: String): DisposableEffectResult =
    onDispose { PlaylistReorderDropRegistry.unregister(key) }

// Readers resolve the live row from these refs at dispatch time.
private fun libraryDispatchTrackClick(
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnTrackClick: State<(Track2, Int, Boolean, Boolean) -> Unit>,
    index: Int,
    trackRowOnPlaylistRowClick: State<(Track, Int, Boolean, Boolean) -> Unit>,
    autoAdvance: Boolean,
    isPlaylistRowsContext: Boolean,
) {
    // Reads the row from its state at dispatch, so a click reports the row shown now; a playlist
    // entry row goes to the playlist-row callback and any other row to the track callback.
    val row = displayedRow.value
    val playlistRow = row.playlistRow
    if (playlistRow != null) {
        trackRowOnPlaylistRowClick.value.invoke(playlistRow, index, autoAdvance, isPlaylistRowsContext)
    } else {
        trackRowOnTrackClick.value.invoke(row.track, index, autoAdvance, isPlaylistRowsContext)
    }
}

/**
 * Reports the double click together with the canPlay flag of the current row model.
 */
private fun libraryDispatchRowDoubleClick(
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnRowDoubleClick: State<(Track2, Int, String, Boolean) -> Unit>,
    index: Int,
    row: State<LibraryTrackRowModel>,
) {
    val r = displayedRow.value
    trackRowOnRowDoubleClick.value.invoke(r.track, index, r.rowKey, row.value.canPlay)
}

/**
 * Same shape as the double-click dispatch, sent to the artwork playback callback.
 */
private fun libraryDispatchArtworkPlaybackClick(
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnArtworkPlaybackClick: State<(Track2, Int, String, Boolean) -> Unit>,
    index: Int,
    row: State<LibraryTrackRowModel>,
) {
    val r = displayedRow.value
    trackRowOnArtworkPlaybackClick.value.invoke(r.track, index, r.rowKey, row.value.canPlay)
}

/**
 * The link slot is always null here, unlike libraryDispatchLinkOffset, which passes the child's
 * link.
 */
private fun libraryDispatchContextMenu(
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnContextMenu: State<(Track2, TrackLink?, Track?, Int, IntOffset) -> Unit>,
    index: Int,
    offset: IntOffset,
) {
    val r = displayedRow.value
    trackRowOnContextMenu.value.invoke(r.track, null, r.playlistRow, index, offset)
}

/**
 * Reports the currently displayed track with the pointer offset; the tags and expand dispatches
 * below follow the same shape.
 */
private fun libraryDispatchPlaylistsClick(
    trackRowOnPlaylistsClick: State<(Track2, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    offset: IntOffset,
) {
    trackRowOnPlaylistsClick.value.invoke(displayedRow.value.track, offset)
}

private fun libraryDispatchTagsClick(
    trackRowOnTagsClick: State<(Track2, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    offset: IntOffset,
) {
    trackRowOnTagsClick.value.invoke(displayedRow.value.track, offset)
}

private fun libraryDispatchExpandToggle(
    trackRowOnExpandToggle: State<(Track2, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    offset: IntOffset,
) {
    trackRowOnExpandToggle.value.invoke(displayedRow.value.track, offset)
}

/**
 * Passes the name TrackListHelpers derives for the displayed row, not the row itself.
 */
private fun libraryDispatchSourceAction(
    trackSourceAction: State<(String) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
) {
    trackSourceAction.value.invoke(TrackListHelpers.nameOf(displayedRow.value))
}

// Resolves a released drag: a sidebar playlist under the pointer takes the drop first,
// then a registered drop target, then the reorder registry when the pointer is inside the list.
private fun handleDragRelease(
    layoutCoordinates: State<() -> Rect?>,
    trackListDropTrackIds: State<(String, List<Long>, Map<Long, String>) -> Boolean>,
) {
    // The drop point is the DragState start offset; a null offset finds no sidebar key.
    val abs = DragState.startOffset
    val targetKey = abs?.let { DragBoundsRegistry.findKeyAt(it) }
    // The sidebar key with its prefix stripped is what trackListDropTrackIds receives, together
    // with the dragged ids and keys.
    val rawPlaylistId = targetKey?.let(::stripSidebarPrefix)
    val handled = when {
        rawPlaylistId != null -> {
            // A sidebar drop bypasses both drop registries entirely.
            trackListDropTrackIds.value.invoke(rawPlaylistId, DragState.trackIds, DragState.trackKeys)
        }
        else -> {
            // A non-null answer from a tag drop target wins even when it is false; the reorder
            // registry is only tried when no target answered and the point lies inside the list
            // bounds.
            val dtHandled = DropTargetRegistry.tryDrop()
            when {
                dtHandled != null -> dtHandled
                layoutCoordinates.value.invoke()?.contains(abs ?: Offset.Unspecified) ?: false ->
                    PlaylistReorderDropRegistry.tryDrop() ?: false
                else -> false
            }
        }
    }
    // A handled drop resets the drag state; an unhandled one commits it, the same call a cancelled
    // drag makes.
    if (handled) DragState.reset() else DragState.commit()
}

// Opens a drag session for this row: the payload covers the selection plus the rows
// that sit at the active tag's playlist positions, and the row stays pinned while dragging.
private fun startDragSession(
    focusRequester: FocusRequester,
    displayedRow: State<LibraryTrackRowModel>,
    trackTag: State<Tag?>,
    visibleRows: State<() -> List<LibraryTrackRowModel>>,
    selectedRowIds: State<() -> Set<Long>>,
    draggingRow: MutableState<PinnableContainer.PinnedHandle?>,
    parentPinnable: PinnableContainer?,
    tagPlaylistItems: State<() -> Set<PlaylistItemKey>>,
    layoutCoordinates: State<() -> Rect?>,
    trackListDropTrackIds: State<(String, List<Long>, Map<Long, String>) -> Boolean>,
    startPos: Offset,
) {
    focusRequester.requestFocus()
    // Row, tag, visible rows and selection are all read from their holders now, at drag start, not
    // when the row was composed.
    val track = displayedRow.value
    val rowTag = trackTag.value
    // The visible rows are read once here for the payload, and read again for each tag item in the
    // lookup below.
    val rows = visibleRows.value.invoke()
    val selected = selectedRowIds.value.invoke()
    // Keys of the visible rows matching the tag's playlist items (same track and position).
    val tagRowKeys = rowTag?.let { tag ->
        tagPlaylistItems.value.invoke()
            .filter { it.source == tag.source.source && it.tagId == tag.id }
            .mapNotNull { item ->
                visibleRows.value.invoke().firstOrNull { candidate ->
                    candidate.trackId == item.trackId &&
                        candidate.playlistDragItem.let { it != null && it.position == item.position }
                }?.rowKey
            }
            .toSet()
    } ?: emptySet()
    // The payload supplies the ids, playlist items, titles and label that DragState.begin
    // receives.
    val payload = buildTrackSelection(track, rows, selected, tagRowKeys)
    // The trailing lambda is the release handler, so handleDragRelease runs when the drag ends;
    // rows under a tag also pass that tag's drag key.
    DragState.begin(
        payload.trackIds, payload.playlistItems, payload.trackTitles, payload.label,
        rowTag?.let { tagDragKey(it) }, startPos,
    ) { handleDragRelease(layoutCoordinates, trackListDropTrackIds) }
    // The pointer is set to the press position right away, before any move event arrives.
    DragState.updatePointer(startPos)
    // Pins the parent container once per drag so the dragged row stays composed even when it is
    // scrolled out of view; a second start does not pin again.
    if (draggingRow.value == null) {
        draggingRow.value = parentPinnable?.pin()
    }
}

private fun commitDragPointer(pos: Offset) {
    DragState.updatePointer(pos)
}

/**
 * Used when the drag ends with a drop: DragState.drop runs before the pin is released.
 */
private fun releasePinnedHandle(draggingRow: MutableState<PinnableContainer.PinnedHandle?>) {
    DragState.drop()
    draggingRow.value?.release()
    draggingRow.value = null
}

/**
 * Releases the pin without touching DragState; the cancel path calls DragState.commit itself
 * first.
 */
private fun clearPinnedHandle(draggingRow: MutableState<PinnableContainer.PinnedHandle?>) {
    draggingRow.value?.release()
    draggingRow.value = null
}

/**
 * Content is drawn first so that the line sits on top of the row.
 */
private fun ContentDrawScope.drawInsertionLine(insertAtDragHover: LibraryRowInsertionLine) {
    drawContent()
    if (insertAtDragHover != LibraryRowInsertionLine.None) {
        // Example: at density 2 the line is 4 px thick, and on a 96 px row a bottom line spans y
        // 92 to 96, staying inside the row.
        val thickness = 2.dp.toPx()
        // Top draws at y 0; any other value that is not None draws against the bottom edge.
        val onscreenY = if (insertAtDragHover == LibraryRowInsertionLine.Top) 0f else size.height - thickness
        drawRect(BrandAccent.tone1,
            Offset(0f, onscreenY),
            Size(size.width, thickness),
        )
    }
}

// Publishes the row's window bounds to the row state and the drop registries.
private fun updateRowBounds(
    r: BoundsState,
    registryKey: String?,
    trackTargetKey: String?,
    gKey: String?,
    layoutCoordinates: State<() -> Rect?>,
    coordinates: LayoutCoordinates,
) {
    // Bounds are taken in window coordinates and stored in the row state before any registry is
    // updated.
    val bounds = coordinates.boundsInWindow()
    r.bounds = bounds
    if (registryKey != null) {
        PlaylistReorderDropRegistry.updateBounds(
            registryKey,
            bounds,
        )
    }
    // The tag target is given the top-left corner and the integer layout size rather than the
    // Rect.
    if (trackTargetKey != null) {
        DropTargetRegistry.updateTargetRect(
            trackTargetKey, bounds.topLeft, coordinates.size,
        )
    }
    // The gap zone spans from the row's bottom down to the list's bottom edge.
    val listRect = layoutCoordinates.value.invoke()
    // maxOf keeps the zone from inverting: row bottom 600 and list bottom 900 give a 300 px zone,
    // while a list bottom of 500 gives zero height.
    if (gKey != null && listRect != null) {
        PlaylistReorderDropRegistry.updateBounds(
            gKey,
            Rect(
                left = bounds.left,
                top = bounds.bottom,
                right = bounds.right,
                bottom = maxOf(listRect.bottom, bounds.bottom),
            ),
        )
    }
}

/**
 * Child click: reports the parent's displayed track and the child's link, with index passed last
 * in this callback's argument order.
 */
private fun libraryDispatchLinkClick(
    trackRowOnLinkClick: State<(Track2, TrackLink, Boolean, Boolean, Int) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    link: TrackLink,
    index: Int,
    autoAdvance: Boolean,
    isPlaylistRowsContext: Boolean,
) {
    trackRowOnLinkClick.value.invoke(
        displayedRow.value.track, link, autoAdvance, isPlaylistRowsContext, index,
    )
}

/**
 * A double click on a child reports the parent track, the link, the child track and the child
 * row's canPlay.
 */
private fun libraryDispatchTrackLinkAction(
    trackRowOnTrackLinkAction: State<(Track2, TrackLink, Track2, Boolean, Int) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    link: TrackLink,
    t: Track2,
    row: State<LibraryTrackRowModel>,
    index: Int,
) {
    trackRowOnTrackLinkAction.value.invoke(displayedRow.value.track, link, t, row.value.canPlay, index)
}

/**
 * Artwork playback on a child reports the child track, but with the parent's row key.
 */
private fun libraryDispatchTrackPosition(
    trackRowOnTrackPositionLinkAction: State<(Track2, Int, String, Boolean) -> Unit>,
    t: Track2,
    index: Int,
    displayedRow: State<LibraryPagingTrack>,
    row: State<LibraryTrackRowModel>,
) {
    trackRowOnTrackPositionLinkAction.value.invoke(t, index, displayedRow.value.rowKey, row.value.canPlay)
}

/**
 * A context menu on a child carries the link and the parent's playlist row, if there is one.
 */
private fun libraryDispatchLinkOffset(
    trackRowOnLinkContextMenu: State<(Track2, TrackLink?, Track?, Int, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    link: TrackLink,
    index: Int,
    offset: IntOffset,
) {
    val r = displayedRow.value
    trackRowOnLinkContextMenu.value.invoke(r.track, link, r.playlistRow, index, offset)
}

/**
 * This and the next dispatch report the child track, not the parent.
 */
private fun libraryDispatchTrackOffset(
    trackRowOnTrackPositionContextMenu: State<(Track2, IntOffset) -> Unit>,
    t: Track2,
    offset: IntOffset,
) {
    trackRowOnTrackPositionContextMenu.value.invoke(t, offset)
}

private fun libraryDispatchTrackOffsetAlt(
    trackRowOnTrackPositionAltLinkContextMenu: State<(Track2, IntOffset) -> Unit>,
    t: Track2,
    offset: IntOffset,
) {
    trackRowOnTrackPositionAltLinkContextMenu.value.invoke(t, offset)
}

// Child rows of a loaded track row: one table row per linked track of the section,
// with actions that resolve the parent's displayed row at dispatch time.
@Composable
private fun ColumnScope.loadedTrackRowContent(
    page: TrackSectionPage,
    trackScope: TrackScope,
    hiddenIds: Set<String>?,
    tag: Tag?,
    visibilityScope: TrackVisibilityScope,
    isPlaylistRowsContext: Boolean,
    trackSources: TrackSourceSettings,
    index: Int,
    selectedChild: Pair<Long, String>?,
    parent: Track2,
    selectedIds: Set<Long>,
    columns: List<LibraryColumn>,
    activeTrackId: Long?,
    columnWidths: List<TrackSource>,
    selectedFlag: Boolean,
    isPlaying: Boolean,
    sourceInteracting: Boolean,
    dragSelected: Boolean,
    dropHighlighted: Boolean,
    parentRow: LibraryTrackRowModel,
    trackRowOnLinkClick: State<(Track2, TrackLink, Boolean, Boolean, Int) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnTrackLinkAction: State<(Track2, TrackLink, Track2, Boolean, Int) -> Unit>,
    trackRowOnTrackPositionLinkAction: State<(Track2, Int, String, Boolean) -> Unit>,
    trackRowOnLinkContextMenu: State<(Track2, TrackLink?, Track?, Int, IntOffset) -> Unit>,
    trackRowOnTrackPositionContextMenu: State<(Track2, IntOffset) -> Unit>,
    trackRowOnTrackPositionAltLinkContextMenu: State<(Track2, IntOffset) -> Unit>,
    playlistsOf: (Track2) -> Map<SourceKind, SourceBadge>,
) {
    // Each page item becomes one child row, emitted in a plain loop without a per-item key, so
    // remembered values follow the item's position in the loop.
    for (item in page.items) {
        val link = item.link
        val child = item.track
        // A child is muted when TrackListHelpers marks it for this scope and link, or when it is
        // excluded by the given hidden ids; muted is passed into the model builder.
        val muted = TrackListHelpers.isChildMuted(child, trackScope, link) || isExcluded(child, hiddenIds)
        // Child keys join the parent id and the link's id at source, so parent 42 with id abc
        // gives 42-child-abc, and the row is marked as a child.
        val childRow = remember(child, muted, tag, link, visibilityScope, isPlaylistRowsContext, trackSources) {
            TrackListHelpers.buildTrackUiModel(
                child, muted, "${parent.id}-child-${link.target.idAtSource}", parentRow.orderRank,
                artworkTrack = parent,
                artworkLink = link,
                visibilityLink = link,
                visibilityTrack = parent,
                visibilityScope = visibilityScope,
            ).copy(isChild = true)
        }
        val currentRow = rememberUpdatedState(childRow)
        // Actions are rebuilt only when the child key or the index changes; every dispatch reads
        // the parent's displayed row from its state at the moment it fires.
        val rowActions = remember(childRow.key, index) {
            LibraryTableRowActions(
                onClick = { autoAdvance, playlistRowsContext ->
                    libraryDispatchLinkClick(
                        trackRowOnLinkClick, displayedRow,
                        link, index, autoAdvance, playlistRowsContext,
                    )
                },
                onDoubleClick = {
                    libraryDispatchTrackLinkAction(trackRowOnTrackLinkAction, displayedRow, link, child, currentRow, index)
                },
                onArtworkPlaybackClick = {
                    libraryDispatchTrackPosition(trackRowOnTrackPositionLinkAction, child, index, displayedRow, currentRow)
                },
                onContextMenu = { offset -> libraryDispatchLinkOffset(trackRowOnLinkContextMenu, displayedRow, link, index, offset) },
                onPlaylistsClick = { offset -> libraryDispatchTrackOffset(trackRowOnTrackPositionContextMenu, child, offset) },
                onTagsClick = { offset -> libraryDispatchTrackOffsetAlt(trackRowOnTrackPositionAltLinkContextMenu, child, offset) },
            )
        }
        // A child is selected when the pair of parent id and link id matches selectedChild, or
        // whenever the parent's id is selected, so selecting a parent highlights all of its
        // children.
        val isSelectedChild = selectedChild == (parent.id to link.target.idAtSource)
        val isSelected = parent.id in selectedIds || isSelectedChild
        // Source badges are recomputed only when the child track changes.
        val playlists = remember(child) { playlistsOf(child) }
        renderTableRow(
            childRow, columns, isSelected, activeTrackId, columnWidths,
            isChild = true, unavailable = childRow.unavailable, canPlay = childRow.canPlay, isPlaying = isPlaying,
            actions = rowActions, sourceActions = playlists,
        )
    }
}
