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
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedListLocals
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.screens.tracks.toSourceKey
import androidx.compose.foundation.lazy.LazyListScope
import androidx.paging.LoadState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope

// Splits items into top-level rows and group children keyed by group, and collects
// track ids in display order, including the children of expanded rows.
fun partitionTracks(
    loaded: List<PendingCaptureListItemUiModel>,
    expanded: Set<String>,
): TrackPartition {
    // Input order is kept within each list.
    val ungrouped = loaded.filter { !it.isGroupChild }
    val children = loaded.filter { it.isGroupChild }
    val childrenByKey = children.groupBy { it.groupPostId }
    // Children follow their parent directly, so trackIds matches the visible row order.
    val trackIds = buildList {
        ungrouped.forEach { item ->
            add(item.stableTrackId)
            if (expanded.contains(item.rowKey)) {
                // Children are looked up by the parent's pendingCaptureId, so a child appears only
                // when its groupPostId equals that id; children whose group has no loaded
                // top-level row never reach trackIds.
                addAll(childrenByKey[item.pendingCaptureId].orEmpty().map { it.stableTrackId })
            }
        }
    }
    return TrackPartition(ungrouped, childrenByKey, trackIds)
}

private fun createTrackRow(
    item: PendingCaptureListItemUiModel,
    index: Int,
    trackIds: List<Long>,
    syncRevLabelsEnabled: Boolean,
    onItemClick: (String) -> Unit,
    onTrackItemAction: (Long, Int, Boolean, Boolean, List<Long>) -> Unit,
    onTrackItemOffsetAction: (PendingCaptureListItemUiModel, Int, IntOffset, List<Long>) -> Unit,
): CaptureRowOptions {
    // A negative index, such as -1 from a failed lookup, is clamped to 0 so callbacks never
    // receive a negative position.
    val position = index.coerceAtLeast(0)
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

// Row modifiers, capture-key tracking, paging key helpers and the loading and error rows
// used by the lazy track column.
private val LocalArrivalAlpha = compositionLocalOf<State<Float?>> { mutableStateOf(null) }

/**
 * Tints the row while its id is in the recently changed set, fading out once it leaves.
 */
@Composable
private fun Modifier.recentChangeTint(id: Long?): Modifier {
    val highlighted = id != null &&
        id in SharedListLocals.sharedListIdsLocal.current.value
    val alpha by animateFloatAsState(
        targetValue = if (highlighted) 0.14f else 0f,
        animationSpec = tween(durationMillis = if (highlighted) 150 else 900),
        label = "recentChangeTint",
    )
    // At zero alpha the modifier is returned unchanged, so rows outside the set get no draw
    // wrapper once the fade-out ends.
    if (alpha == 0f) return this
    val tint = DesignColors.ContrastTheme.ContrastSecondary.color
    return drawWithContent {
        drawContent()
        // The tint is drawn after the content, so it lies over the row rather than behind it.
        drawRect(color = tint, alpha = alpha)
    }
}

/** Keys that appeared after the first composition; the initial keys are not counted as arrivals. */
@Composable
private fun rememberArrivedCaptureKeys(currentKeys: List<String>): Set<String> {
    val seen = remember { mutableSetOf<String>() }
    val arrived = remember { mutableSetOf<String>() }
    // An empty seen set marks the first composition: the initial keys are recorded as seen and
    // nothing counts as arrived. If the first list is empty, the next non-empty list is treated
    // the same way.
    if (seen.isEmpty()) {
        seen.addAll(currentKeys)
        return arrived
    }
    for (key in currentKeys) {
        // add returns false for a key already seen, so only new keys go into arrived; arrived
        // never shrinks.
        if (seen.add(key)) arrived.add(key)
    }
    return arrived
}

@Composable
private fun Modifier.captureArrivalFade(isArrived: Boolean): Modifier {
    // Remembered, so the start value is fixed by isArrived at first composition; later changes to
    // isArrived do not restart the fade.
    val alpha = remember { Animatable(if (isArrived) 0f else 1f) }
    LaunchedEffect(Unit) {
        if (alpha.value < 1f) {
            alpha.animateTo(1f, tween(durationMillis = 220))
        }
    }
    // Once fully opaque the graphics layer is dropped, so settled rows carry no extra layer.
    return if (alpha.value < 1f) {
        graphicsLayer { this.alpha = alpha.value }
    } else {
        this
    }
}

/** Row keys for the loaded snapshot; placeholders get slot keys and repeated keys a per-slot suffix. */
private fun LazyPagingItems<LibraryItem>.toPagingSnapshot(): PagingKeys {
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
        if (rowKey == null) {
            // Unloaded rows are keyed by absolute slot, placeholdersBefore plus index: with 20
            // placeholders before, item 3 becomes "placeholder_23".
            rowKeys += "placeholder_$slotIndex"
        } else {
            val occurrence = keyOccurrences.getOrPut(rowKey) { 0 }
            keyOccurrences[rowKey] = occurrence + 1
            // The first row with a key keeps it bare; later repeats get "#dup" plus their slot
            // index, so two rows never share a key even when the source repeats one.
            rowKeys += if (occurrence == 0) rowKey else "$rowKey#dup$slotIndex"
        }
        itemIndex++
    }
    return PagingKeys(
        placeholdersBefore = placeholdersBefore,
        rowKeys = rowKeys,
    )
}

private fun LazyPagingItems<LibraryItem>.firstLoadedIndex(): Int =
    itemSnapshotList.placeholdersBefore

private fun LazyPagingItems<LibraryItem>.lastLoadedIndex(): Int {
    val snapshotList = itemSnapshotList
    // With no loaded items lastIndex is -1, so this gives one less than firstLoadedIndex; check
    // hasLoadedItems first.
    return snapshotList.placeholdersBefore + snapshotList.items.lastIndex
}

private fun LazyPagingItems<LibraryItem>.hasLoadedItems(): Boolean =
    itemSnapshotList.items.isNotEmpty()

@Composable
private fun trackColumnContent(
    tablePopulation: LibraryTablePopulation,
    items: List<LibraryItem>,
    isLoading: Boolean,
    scope: LazyItemScope,
) {
    val fillMaxHeight = with(scope) { Modifier.fillParentMaxHeight() }
    when {
        // The restore skeleton needs both flags; otherwise loading or initial rows are shown.
        tablePopulation.holdTable && tablePopulation.showSkeleton -> {
            LibraryRestoreHoldRows(
                items = items,
                restoringLabel = tablePopulation.restoringLabel,
                animationAlpha = LocalArrivalAlpha.current.value,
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
                items = items,
                modifier = fillMaxHeight,
            )
        }
    }
}

@Composable
private fun paginatedRowContainer(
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
private fun LazyItemScope.LibraryTrackListItem(
    items: LazyPagingItems<*>,
    rowKeys: RowKeyIndex,
    tag: Tag?,
    animateRows: Boolean,
    compact: Boolean,
    horizontalScrollState: ScrollState,
    columns: List<*>,
    selectedKeys: Set<*>,
    pendingTrackKeys: Set<*>,
    dropHintBounds: Pair<*, *>?,
    recentlyArrivedKeys: Set<*>,
    trackScope: TrackScope,
    cellPlacements: Map<*, *>,
    visibilityEnabled: Boolean,
    visibilityScope: TrackVisibilityScope,
    reorderEligibility: PlaylistReorderEligibility,
    boundsState: State<*>,
    activeSelectionKey: String,
    dropPlacement: PlaylistReorderDropRegistry.Placement,
    focusRequester: FocusRequester,
    activePlaylistId: Long?,
    sourceReorderKeys: List<*>,
    selectMode: Boolean,
    reorderEnabled: Boolean,
    showCellBorder: Boolean,
    previewEnabled: Boolean,
    compactTrackRows: Boolean,
    onEvent: (LibraryEvent) -> Unit,
    trackItemsState: State<*>,
    selectedKeysState: State<*>,
    pendingKeysState: State<*>,
    onRowTap: Function4<*, *, *, *, *>,
    onRowLongPress: Function4<*, *, *, *, *>,
    onRowDoubleTap: Function4<*, *, *, *, *>,
    onRowContextMenu: Function4<*, *, *, *, *>,
    onCellTap: Function5<*, *, *, *, *, *>,
    onDragStart: Function2<*, *, *>,
    onDragEnd: Function2<*, *, *>,
    onTrackActivate: Function1<*, *>,
    onDrop: Function5<*, *, *, *, *, *>,
    onDropToPlaylist: Function5<*, *, *, *, *, *>,
    dropTargetsState: State<*>,
    dropWithPlacementState: State<*>,
    dropPlacementState: State<*>,
    keyedDropState: State<*>,
    rowExtentState: State<Int>,
    rowCountState: State<Int>,
    index: Int
) {
    // A null row means the position has no loaded data yet, and the item shows a placeholder in
    // its place.
    val row = getRowAt(items, index, rowKeys)
    // Item placement animation applies only when a tag is set and row animation is on; otherwise
    // the item moves without animating.
    val itemModifier = Modifier.then(
        if (tag != null && animateRows) Modifier.animateItem() else Modifier
    )
    // Compact rows share the list width, while full rows scroll sideways on the shared
    // horizontalScrollState so all rows stay column-aligned. The change tint goes on first, so it
    // covers the whole item.
    Box(
        modifier = recentChangeTint(itemModifier, row?.track?.lastChangedAt)
            .fillMaxWidth()
            .then(if (compact) Modifier else Modifier.horizontalScroll(horizontalScrollState))
    ) {
        if (row != null) {
            // The selection, pending-key, bounds, track-item and drop-rule states are passed as
            // lambdas, so they are read only when the row calls them rather than during this
            // composition. Changes to them then do not recompose every visible item. Reading them
            // directly here would add that recomposition.
            LibraryLoadedTrackRow(
                row,
                index,
                nextItemText(index, items.itemSnapshotList.size, { position -> pagedItemText(items, rowKeys, position) }),
                readIntState(rowExtentState),
                readCountState(rowCountState),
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
            // Only one compact placeholder is drawn, because this item stands for a single
            // unloaded position.
            CompactLibraryLoadingRows(count = 1)
        } else {
            // The full placeholder follows the same columns as a loaded row, so the layout does
            // not shift when the data arrives.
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
    trackRowOnTrackClick: State<(Track, Int, Boolean, Boolean) -> Unit>,
    index: Int,
    trackRowOnPlaylistRowClick: State<(PlaylistRow, Int, Boolean, Boolean) -> Unit>,
    autoAdvance: Boolean,
    isPlaylistRowsContext: Boolean,
) {
    // The row is read when the click fires, not when the handler was built, so a recycled row
    // dispatches its current track.
    val row = displayedRow.value
    val playlistRow = row.playlistRow
    // Playlist rows go to the playlist-row handler so the entry, not just the track, is acted on.
    if (playlistRow != null) {
        trackRowOnPlaylistRowClick.value.invoke(playlistRow, index, autoAdvance, isPlaylistRowsContext)
    } else {
        trackRowOnTrackClick.value.invoke(row.track, index, autoAdvance, isPlaylistRowsContext)
    }
}

private fun libraryDispatchRowDoubleClick(
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnRowDoubleClick: State<(Track, Int, Int?, Boolean) -> Unit>,
    index: Int,
    row: State<LibraryTrackRowModel>,
) {
    val r = displayedRow.value
    trackRowOnRowDoubleClick.value.invoke(r.track, index, r.rowKey, row.value.canPlay)
}

private fun libraryDispatchArtworkPlaybackClick(
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnArtworkPlaybackClick: State<(Track, Int, Int?, Boolean) -> Unit>,
    index: Int,
    row: State<LibraryTrackRowModel>,
) {
    val r = displayedRow.value
    trackRowOnArtworkPlaybackClick.value.invoke(r.track, index, r.rowKey, row.value.canPlay)
}

private fun libraryDispatchContextMenu(
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnContextMenu: State<(Track, TrackLink?, PlaylistRow?, Int, IntOffset) -> Unit>,
    index: Int,
    offset: IntOffset,
) {
    val r = displayedRow.value
    // The link slot is always null here; only child link rows pass a link to the context menu.
    trackRowOnContextMenu.value.invoke(r.track, null, r.playlistRow, index, offset)
}

private fun libraryDispatchPlaylistsClick(
    trackRowOnPlaylistsClick: State<(Track, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    offset: IntOffset,
) {
    trackRowOnPlaylistsClick.value.invoke(displayedRow.value.track, offset)
}

private fun libraryDispatchTagsClick(
    trackRowOnTagsClick: State<(Track, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    offset: IntOffset,
) {
    trackRowOnTagsClick.value.invoke(displayedRow.value.track, offset)
}

private fun libraryDispatchExpandToggle(
    trackRowOnExpandToggle: State<(Track, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    offset: IntOffset,
) {
    trackRowOnExpandToggle.value.invoke(displayedRow.value.track, offset)
}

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
    trackListDropTrackIds: State<(String, List<*>?, Map<*, *>?) -> Boolean>,
) {
    val abs = DragState.startOffset
    val targetKey = abs?.let { DragBoundsRegistry.findKeyAt(it) }
    val rawPlaylistId = targetKey?.stripSidebarPrefix()
    // Order matters: a sidebar playlist under the pointer wins over any registered drop target,
    // and reordering is tried only when neither claimed the release.
    val handled = when {
        rawPlaylistId != null -> {
            trackListDropTrackIds.value.invoke(rawPlaylistId, DragState.trackIds, DragState.trackKeys)
        }
        else -> {
            // A null result means no registered target took a position on the drop, which is
            // different from a target that rejected it with false.
            val dtHandled = DropTargetRegistry.tryDrop()
            when {
                dtHandled != null -> dtHandled
                // A missing start offset becomes Offset.Unspecified and a missing list rect counts
                // as outside, so either case falls through to false rather than reordering.
                layoutCoordinates.value.invoke()?.contains(abs ?: Offset.Unspecified) ?: false ->
                    PlaylistReorderDropRegistry.canDrop(DragState.items)
                else -> false
            }
        }
    }
    // A handled drop resets the drag state; an unhandled one commits it instead, so a target that
    // declined still leaves the session to be closed by commit.
    if (handled) DragState.reset() else DragState.commit()
}

// Opens a drag session for this row: the payload covers the selection plus the rows
// that sit at the active tag's playlist positions, and the row stays pinned while dragging.
private fun startDragSession(
    focusRequester: FocusRequester,
    displayedRow: State<LibraryTrackRowModel>,
    trackTag: State<Tag?>,
    visibleRows: State<() -> List<LibraryTrackRowModel>>,
    selectedRowIds: State<() -> Set<String>>,
    draggingRow: MutableState<PinnableContainer.PinnedHandle?>,
    parentPinnable: PinnableContainer?,
    tagPlaylistItems: State<() -> List<PlaylistItemKey>>,
    layoutCoordinates: State<() -> Rect?>,
    trackListDropTrackIds: State<(String, List<*>?, Map<*, *>?) -> Boolean>,
    startPos: Offset,
) {
    focusRequester.requestFocus()
    val track = displayedRow.value
    val rowTag = trackTag.value
    val rows = visibleRows.value.invoke()
    val selected = selectedRowIds.value.invoke()
    // Keys of the visible rows matching the tag's playlist items (same track and position).
    val tagRowKeys = rowTag?.let { tag ->
        tagPlaylistItems.value.invoke()
            .filter { it.source == tag.source.source && it.tagId == tag.id }
            .mapNotNull { item ->
                visibleRows.value.invoke().firstOrNull { candidate ->
                    candidate.trackId == item.trackId &&
                        candidate.playlistEntry.let { it != null && it.position == item.position }
                }?.key
            }
            .toSet()
    } ?: emptySet()
    // The payload merges this row, the visible rows, the selection and the tag's matched rows, so
    // dragging one row of a tagged group carries the whole group.
    val payload = buildTrackSelection(track, rows, selected, tagRowKeys)
    DragState.start(
        payload.trackIds, payload.rowKeys, payload.trackKeys, payload.entries,
        rowTag?.let { tagDragKey(it) }, startPos,
    ) { handleDragRelease(layoutCoordinates, trackListDropTrackIds) }
    // The start offset is set again after start so the release handler sees the pointer position
    // even before the first move.
    DragState.setStartOffset(startPos)
    // Pin only once per drag so a second start does not leak the first handle; the pin keeps the
    // row composed while it scrolls out of view mid-drag.
    if (draggingRow.value == null) {
        draggingRow.value = parentPinnable?.pin()
    }
}

private fun commitDragPointer(pos: Offset) {
    DragState.setStartOffset(pos)
}

private fun releasePinnedHandle(draggingRow: MutableState<PinnableContainer.PinnedHandle?>) {
    // Finishing the drag comes before releasing the pin so the row stays composed until the
    // session has ended.
    DragState.finish()
    draggingRow.value?.release()
    draggingRow.value = null
}

/**
 * Releases the pin without touching DragState, for paths where the drag session is already over.
 */
private fun clearPinnedHandle(draggingRow: MutableState<PinnableContainer.PinnedHandle?>) {
    draggingRow.value?.release()
    draggingRow.value = null
}

private fun ContentDrawScope.drawInsertionLine(insertAtDragHover: LibraryRowInsertionLine) {
    // Content is drawn first so the insertion line paints on top of the row.
    drawContent()
    if (insertAtDragHover != LibraryRowInsertionLine.None) {
        val thickness = 2.dp.toPx()
        // Top draws the line inside the row at y 0; bottom draws it flush with the lower edge,
        // e.g. height 48px and 2dp at density 2 gives y 44.
        val onscreenY = if (insertAtDragHover == LibraryRowInsertionLine.Top) 0f else size.height - thickness
        drawRect(BrandAccent.Insertion.color,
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
    // Window coordinates are used so row bounds compare directly with the drag pointer offsets
    // held in DragState.
    val bounds = coordinates.boundsInWindow()
    r.setBounds(bounds)
    if (registryKey != null) {
        PlaylistReorderDropRegistry.updateBounds(
            registryKey,
            bounds.topLeft,
            coordinates.size,
        )
    }
    if (trackTargetKey != null) {
        DropTargetRegistry.updateTargetRect(
            trackTargetKey, bounds.topLeft, coordinates.size,
        )
    }
    // The gap zone spans from the row's bottom down to the list's bottom edge.
    val listRect = layoutCoordinates.value.invoke()
    // The gap zone is published only when a gap key exists and the list has been laid out.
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

private fun libraryDispatchLinkClick(
    trackRowOnLinkClick: State<(Track, TrackLink, Boolean, Boolean, Int) -> Unit>,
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

private fun libraryDispatchTrackLinkAction(
    trackRowOnTrackLinkAction: State<(Track, TrackLink, Track, Boolean, Int) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    link: TrackLink,
    t: Track,
    row: State<LibraryTrackRowModel>,
    index: Int,
) {
    trackRowOnTrackLinkAction.value.invoke(displayedRow.value.track, link, t, row.value.canPlay, index)
}

private fun libraryDispatchTrackPosition(
    trackRowOnTrackPositionLinkAction: State<(Track, Int, Int?, Boolean) -> Unit>,
    t: Track,
    index: Int,
    displayedRow: State<LibraryPagingTrack>,
    row: State<LibraryTrackRowModel>,
) {
    trackRowOnTrackPositionLinkAction.value.invoke(t, index, displayedRow.value.rowKey, row.value.canPlay)
}

private fun libraryDispatchLinkOffset(
    trackRowOnLinkContextMenu: State<(Track, TrackLink?, PlaylistRow?, Int, IntOffset) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    link: TrackLink,
    index: Int,
    offset: IntOffset,
) {
    val r = displayedRow.value
    trackRowOnLinkContextMenu.value.invoke(r.track, link, r.playlistRow, index, offset)
}

private fun libraryDispatchTrackOffset(
    trackRowOnTrackPositionContextMenu: State<(Track, IntOffset) -> Unit>,
    t: Track,
    offset: IntOffset,
) {
    trackRowOnTrackPositionContextMenu.value.invoke(t, offset)
}

private fun libraryDispatchTrackOffsetAlt(
    trackRowOnTrackPositionAltLinkContextMenu: State<(Track, IntOffset) -> Unit>,
    t: Track,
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
    hiddenIds: Set<String>,
    tag: Tag?,
    visibilityScope: TrackVisibilityScope,
    isPlaylistRowsContext: Boolean,
    trackSources: TrackSourceSettings,
    index: Int,
    selectedChild: Pair<*, *>?,
    parent: Track,
    selectedIds: Set<Long>,
    columns: List<*>,
    activeTrackId: Long?,
    columnWidths: List<*>,
    isChecked: Boolean,
    mouseOver: Boolean,
    isPlaying: Boolean,
    isCompact: Boolean,
    showSource: Boolean,
    parentRow: LibraryTrackRowModel,
    trackRowOnLinkClick: State<(Track, TrackLink, Boolean, Boolean, Int) -> Unit>,
    displayedRow: State<LibraryPagingTrack>,
    trackRowOnTrackLinkAction: State<(Track, TrackLink, Track, Boolean, Int) -> Unit>,
    trackRowOnTrackPositionLinkAction: State<(Track, Int, Int?, Boolean) -> Unit>,
    trackRowOnLinkContextMenu: State<(Track, TrackLink?, PlaylistRow?, Int, IntOffset) -> Unit>,
    trackRowOnTrackPositionContextMenu: State<(Track, IntOffset) -> Unit>,
    trackRowOnTrackPositionAltLinkContextMenu: State<(Track, IntOffset) -> Unit>,
    playlistsOf: (Track) -> Map<*, *>,
) {
    for (item in page.items) {
        val link = item.link
        val child = item.track
        // A child is muted when the track scope mutes it through this link or when it is excluded
        // by the hidden ids.
        val muted = TrackListHelpers.isChildMuted(child, trackScope, link) || isExcluded(child, hiddenIds)
        // The child model is keyed on everything it reads except the parent row, so a change to
        // parent id or order key alone does not rebuild it.
        val childRow = remember(child, muted, tag, link, visibilityScope, isPlaylistRowsContext, trackSources) {
            TrackListHelpers.trackRowModel(
                child, muted, "${parent.id}-child-${link.target.idAtSource}", parentRow.orderKey,
                parent = parent,
                link = link,
                isPlaylistRowsContext = isPlaylistRowsContext,
                sourceLink = link,
                sourceTrack = parent,
                visibilityScope = visibilityScope,
                trackSources = trackSources,
            ).copy(isChild = true)
        }
        // The double-click and artwork handlers read canPlay through this state, so they see the
        // latest child model without rebuilding the actions.
        val currentRow = rememberUpdatedState(childRow)
        // Actions rebuild only when the row key or index changes; link and child are captured at
        // that point, while the parent row is resolved live through displayedRow.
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
        // A child is selected either by being the selected parent-and-link pair or because its
        // parent is selected.
        val isSelectedChild = selectedChild == (parent.id to link.target.idAtSource)
        val isSelected = parent.id in selectedIds || isSelectedChild
        // Playlists are computed once per child track rather than on every recomposition.
        val playlists = remember(child) { playlistsOf(child) }
        renderTableRow(
            childRow, columns, isSelected, activeTrackId, columnWidths,
            isChecked, mouseOver, isPlaying, isCompact, showSource,
            rowActions, playlists,
        )
    }
}

@Composable
private fun LazyItemScope.renderTrackRowOrNoResults(
    createSummary: (@Composable () -> Unit)?
) {
    // fillParentMaxHeight makes the summary take the full viewport height of the lazy list, so the
    // single row fills the visible area.
    val modifier = Modifier.fillMaxWidth().fillParentMaxHeight()

    // A supplied summary replaces the fixed "No results" message.
    if (createSummary != null) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            createSummary()
        }
    } else {
        LibraryTableMessageRow(
            message = "No results",
            testTag = "library-no-results-row",
        )
    }
}

@Composable
private fun LazyItemScope.renderEmptyListOrContent(
    createSummary: (@Composable () -> Unit)?,
    emptyMessage: String,
    emptyDetail: String,
) {
    // Unlike the no-results case, the summary here gets no wrapping box and sizes itself.
    if (createSummary != null) {
        createSummary()
    } else {
        LibraryTableMessageRow(
            message = emptyMessage,
            testTag = "library-empty-list-row",
            detail = emptyDetail,
        )
    }
}

/**
 * Keys come from rowKey, so two rows with the same rowKey collide as lazy list keys.
 */
private fun itemKeyAt(list: List<PendingCaptureListItemUiModel>, i: Int): Any = list[i].rowKey

@Composable
private fun ColumnScope.renderPendingCaptureRows(
    pendingRows: List<PendingCaptureListItemUiModel>,
    leadingControls: List<Any>,
    selectedTrackIds: Set<Long>,
    trackPartition: TrackPartition,
    allTracks: List<Any>,
    KeyedDropAllowed: (Any) -> Unit,
    diagnosticsOnClick: (Any, Any, Any, Any, Any) -> Unit,
    function: (Any, Any, Any, Any) -> Unit,
    modifier: Modifier,
) {
    for (row in pendingRows) {
        CaptureTableRows.CaptureTableRow(
            item = row,
            LeadingControls = leadingControls,
            selected = selectedTrackIds.contains(row.stableTrackId),
            ExpandedRenderer = createTrackRow(
                row,
                trackPartition.forTrack(row.stableTrackId),
                allTracks,
                false,
                KeyedDropAllowed,
                diagnosticsOnClick,
                function,
            ),
            modifier = modifier.testTag("library-pending-capture-row"),
        )
    }
}

@Composable
private fun LazyItemScope.renderTrackRow(
    rows: List<PendingCaptureListItemUiModel>,
    map: Map<String, List<PendingCaptureListItemUiModel>>,
    expandedKeys: Set<Any>,
    arrivedKeys: Set<Any>,
    enabled: Boolean,
    state: ScrollState,
    leadingControls: List<Any>,
    selectedTrackIds: Set<Long>,
    trackPartition: TrackPartition,
    allTracks: List<Any>,
    KeyedDropAllowed: (Any) -> Unit,
    diagnosticsOnClick: (Any, Any, Any, Any, Any) -> Unit,
    function: (Any, Any, Any, Any) -> Unit,
    modifier: Modifier,
    i: Int,
) {
    val item = rows[i]
    // A capture absent from the map gets no child rows rather than an error.
    val childRows = map[item.pendingCaptureId] ?: emptyList()
    val expanded = expandedKeys.contains(item.rowKey)

    // Passing null as fadeInSpec leaves the insertion fade to captureArrivalFade, which fades only
    // rows whose key is in arrivedKeys; placement and fade-out still animate.
    val rowModifier = captureArrivalFade(Modifier.animateItem(fadeInSpec = null), arrivedKeys.contains(item.rowKey))
        .fillMaxWidth()
        .then(if (enabled) Modifier else Modifier.horizontalScroll(state))

    Column(
        modifier = rowModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The parent row gets the same test tag as its child rows, so tests cannot tell them apart
        // by tag.
        CaptureTableRows.CaptureTableRow(
            item = item,
            LeadingControls = leadingControls,
            selected = selectedTrackIds.contains(item.stableTrackId),
            ExpandedRenderer = createTrackRow(
                item,
                trackPartition.forTrack(item.stableTrackId),
                allTracks,
                expanded,
                KeyedDropAllowed,
                diagnosticsOnClick,
                function,
            ),
            modifier = modifier.testTag("library-pending-capture-row"),
        )
        LibraryExpandedChildRows(
            trackId = item.stableTrackId,
            expanded = expanded && childRows.isNotEmpty(),
        ) {
            renderPendingCaptureRows(
                pendingRows = childRows,
                leadingControls = leadingControls,
                selectedTrackIds = selectedTrackIds,
                trackPartition = trackPartition,
                allTracks = allTracks,
                KeyedDropAllowed = KeyedDropAllowed,
                diagnosticsOnClick = diagnosticsOnClick,
                function = function,
                modifier = modifier,
            )
        }
    }
}

// Prefers the explicit key index, falling back to the current paging snapshot.
private fun resolveLabelText(rowKeyIndex: RowKeyIndex?, state: State<RowKeyIndex?>, i: Int): Any? {
    // A null from the key index, either absent or with no key at i, falls through to the paging
    // snapshot, so a missing key and a missing index behave the same.
    return rowKeyIndex?.getKey(i) ?: readPagingSnapshot(state).getRow(i)
}

private fun pagedItemText(items: LazyPagingItems<Any>, rowKeyIndex: RowKeyIndex?, i: Int): String? {
    // Returns null when the snapshot has no row at i.
    return LazyRowLookup.getSnapshotRowAt(items, i, rowKeyIndex)?.rowKey
}

private fun readVisibleBounds(state: State<Rect?>): Rect? = state.value

private fun buildTrackItems(
    items: LazyPagingItems<Any>,
    rowKeyIndex: RowKeyIndex?,
    state: State<Map<String, List<Any>>>,
    enabled: Boolean,
    scope: TrackVisibilityScope,
    trackScope: TrackScope,
): List<LibraryTrackRowModel> {
    // Every row in the snapshot is rebuilt on each call; captures are matched by track id and
    // default to empty.
    return LazyRowLookup.getAllRows(items, rowKeyIndex).map { row ->
        TrackListHelpers.buildTrackUiModel(
            track = row.track,
            rowKey = row.rowKey,
            orderRank = row.orderRank,
            playlistDragItem = row.playlistDragItem,
            captures = state.value[row.track.id] ?: emptyList(),
            enabled = enabled,
            visibilityScope = scope,
            primarySourceKey = trackScope.toSourceKey(),
            sourceEntryId = row.playlistRow?.entryId,
        )
    }
}

private fun readSelectedKeys(state: State<Set<Long>>): Set<Long> = state.value

private fun readPendingKeys(state: State<Set<Long>>): Set<Long> = state.value

private fun canDropWithTargets(
    state: State<Any>,
    row: LibraryTrackRowModel,
    list: List<Any>,
    placement: PlaylistReorderDropRegistry.Placement,
): Boolean = (state.value as (LibraryTrackRowModel, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean).invoke(row, list, placement)

private fun canDropWithPlacement(
    state: State<Any>,
    row: LibraryTrackRowModel,
    list: List<Any>,
    placement: PlaylistReorderDropRegistry.Placement,
): Boolean = (state.value as (LibraryTrackRowModel, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean).invoke(row, list, placement)

/**
 * Same unchecked cast as the other drop checks, but for a two-argument predicate.
 */
private fun canDropOnPlacement(
    state: State<Any>,
    row: LibraryTrackRowModel,
    placement: PlaylistReorderDropRegistry.Placement,
): Boolean = (state.value as (LibraryTrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean).invoke(row, placement)

private fun isKeyedDropAllowed(
    state: State<Any>,
    key: String,
    list: List<Any>,
    map: Map<String, Any>,
): Boolean = (state.value as (String, List<Any>, Map<String, Any>) -> Boolean).invoke(key, list, map)

// Library track list helpers: append-state rows, list item building and small callback
// and effect helpers used by the library table.

@Composable
private fun renderAppendLoading(
  isCompact: Boolean,
  scrollState: ScrollState,
  tracks: List<Any>,
  scope: LazyItemScope,
) {
    // Outside compact mode the box scrolls horizontally with the shared scrollState, so this
    // placeholder row scrolls with the table columns. Compact mode adds no scroll.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .then(if (isCompact) Modifier else Modifier.horizontalScroll(scrollState)),
    ) {
        // The rows are built inside the LazyItemScope of the item that called this, so item-scoped
        // modifiers used by the loading rows apply to that single item.
        scope.apply {
if (isCompact) {
            // Both branches draw five placeholder rows.
            LibraryLoadingRows(rowCount = 5)
        } else {
            CompactLibraryLoadingRows(
                rowTracks = tracks,
                rowCount = 5,
            )
          }
        }
    }
}

@Composable
private fun renderAppendError(
  isCompact: Boolean,
  scrollState: ScrollState,
  items: LazyPagingItems<Any>,
  scope: LazyItemScope,
) {
    // This uses the same horizontal-scroll rule as the loading row, so the error row lines up with
    // the scrolled table columns.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .then(if (isCompact) Modifier else Modifier.horizontalScroll(scrollState)),
    ) {
        scope.apply {
        // The retry reference is remembered per LazyPagingItems instance, so the error row gets a
        // stable callback across recompositions and a new one only when the paging items object
        // changes.
        val retry = remember(items) { items::retry }
        LibraryTableErrorRow(onRetry = retry)
      }
    }
}

private fun LazyListScope.addZeroStateItems(
  prelude: LazyListScope.() -> Unit,
  zeroState: LibraryTableZeroState?,
  rows: TrackPartition,
  suppressPaging: Boolean,
  items: LazyPagingItems<Any>,
  population: LibraryTablePopulation,
  tracks: List<Any>,
  isCompact: Boolean,
  scrollState: ScrollState,
  noResultsContent: (@Composable () -> Unit)?,
  emptyContent: (@Composable () -> Unit)?,
  title: String,
  subtitle: String?,
  selectedKeys: Set<Any>,
  expandedKeys: Set<Any>,
  arrivedKeys: Set<Any>,
  onEdit: (Any) -> Unit,
  onDelete: (Any, String, String?, String?, String?) -> Unit,
  showToast: (String?, String?, Any?, String?) -> Unit,
  modifier: Modifier,
  rowKeys: RowKeyIndex,
  labelState: State<Int>,
  tag: Tag,
  showTags: Boolean,
  pendingKeys: Set<Any>,
  keyPair: Pair<String, String>,
  scope: TrackScope,
  tagMap: Map<Any, Set<String>>,
  showMenu: Boolean,
  visibilityScope: TrackVisibilityScope,
  eligibility: PlaylistReorderEligibility,
  stateSlot: State<FocusAnchor?>,
  headerTitle: String?,
  placement: PlaylistReorderDropRegistry.Placement,
  requester: FocusRequester,
  pinnedId: Long?,
  pinnedList: List<Any>,
  flag1: Boolean,
  flag2: Boolean,
  flag3: Boolean,
  flag4: Boolean,
  flag5: Boolean,
  accept: (Any) -> Boolean,
  state4: State<(String, String, String, String) -> Unit>,
  state5: State<(String, String, String, String, String) -> Unit>,
  state6: State<(Double, Double, Double, String, String) -> Unit>,
  showToast2: (String?, String?, Any?, String?) -> Unit,
  showToast3: (String?, String?, Any?, String?) -> Unit,
  action8: (String, String, String, String) -> Unit,
  assignBatch: (String, String, String, String) -> Unit,
  rowAction: (String, String, String, String, String) -> Unit,
  pairAction: (String, String) -> Unit,
  secondPairAction: (String, String) -> Unit,
  trailingAction: (String, String, String, String, String) -> Unit,
  secondTrailingAction: (String, String, String, String, String) -> Unit,
  state10: State<(String, String, String, String) -> Unit>,
  state11: State<(String, String, String, String, String) -> Unit>,
  state12: State<(String, String, String, String) -> Unit>,
  state13: State<(String, String, String, String) -> Unit>,
  state14: State<(String, String, String, String) -> Unit>,
  state15: State<(String, String, String, String) -> Unit>,
) {
    // The prelude runs first in every branch, so its items always come before the zero-state item
    // or the track rows.
    prelude.invoke(this)
    // A null zeroState means there is content to show. Every non-null state emits exactly one
    // full-width item in place of all track rows, and the paging snapshot is not read for rows.
    when (zeroState) {
        null -> {
            val keys = rows.keys()
            val labelMap = rows.labelMap()
            val sections = rows.sections()
            // Each partitioned row is keyed through itemKeyAt, so a row keeps its item state when
            // the partition reorders.
            items(keys.size, key = { index -> itemKeyAt(keys, index) }) { index ->
                renderTrackRow(
                    keys,
                    labelMap,
                    selectedKeys,
                    expandedKeys,
                    isCompact,
                    scrollState,
                    tracks,
                    arrivedKeys,
                    rows,
                    sections,
                    onEdit,
                    onDelete,
                    showToast,
                    modifier,
                    this,
                    index,
                )
            }
            // When suppressPaging is set, the paged rows and the append-state row are both left
            // out, so only the prelude and the partitioned rows from TrackPartition are emitted.
            if (suppressPaging) return
            // Paged rows are keyed by resolveLabelText on rowKeys and labelState rather than by
            // index. Their keys need to differ from the partitioned keys and the fixed string keys
            // used here, or LazyColumn will fail on duplicate keys.
            items(
                items.itemCount,
                key = { index -> resolveLabelText(rowKeys, labelState, index) },
            ) { index ->
                trackRowContent(
                    items,
                    rowKeys,
                    tag,
                    showTags,
                    isCompact,
                    scrollState,
                    tracks,
                    arrivedKeys,
                    pendingKeys,
                    keyPair,
                    selectedKeys,
                    scope,
                    tagMap,
                    showMenu,
                    visibilityScope,
                    eligibility,
                    stateSlot,
                    headerTitle,
                    placement,
                    requester,
                    pinnedId,
                    pinnedList,
                    flag1,
                    flag2,
                    flag3,
                    flag4,
                    flag5,
                    accept,
                    state4,
                    state5,
                    state6,
                    showToast2,
                    showToast3,
                    action8,
                    assignBatch,
                    rowAction,
                    pairAction,
                    secondPairAction,
                    onEdit,
                    trailingAction,
                    secondTrailingAction,
                    state10,
                    state11,
                    state12,
                    state13,
                    state14,
                    state15,
                    this,
                    index,
                )
            }
            // The append-state row goes after every paged row, so it sits at the end of the list.
            // Only Loading and Error add an item; NotLoading adds nothing, so a finished list has
            // no trailing row.
            when (items.loadState.append) {
                    is LoadState.Loading ->
                        item(key = "append-loading") {
                            renderAppendLoading(isCompact, scrollState, tracks, this)
                        }
                    is LoadState.Error ->
                        item(key = "append-error") {
                            renderAppendError(isCompact, scrollState, items, this)
                        }
                    else -> Unit
                }
        }
        // The zero states are keyed by fixed strings, so changing from one state to another
        // replaces the item and does not reuse its state.
        LibraryTableZeroState.Loading ->
            item(key = "library-zero-loading") {
                trackColumnContent(population, tracks, isCompact, this)
            }
        LibraryTableZeroState.Error ->
            item(key = "library-zero-error") {
                paginatedRowContainer(isCompact, scrollState, items, this)
            }
        LibraryTableZeroState.NoResults ->
            item(key = "library-zero-no-results") {
                renderTrackRowOrNoResults(noResultsContent, this)
            }
        LibraryTableZeroState.EmptyList ->
            item(key = "library-zero-empty") {
                renderEmptyListOrContent(emptyContent, title, subtitle, this)
            }
    }
}

/**
 * The model's stableTrackId is passed, not its rowKey, so the action gets the track identity that
 * stays the same across rows.
 */
private fun invokeItemAction(
  action: (stableId: String, tagIndex: Int, selected: Boolean, toggle: Boolean, selection: List<Any>) -> Unit,
  position: PendingCaptureListItemUiModel,
  tagIndex: Int,
  selection: List<Any>,
  selected: Boolean,
  toggle: Boolean,
): Unit = action(position.stableTrackId, tagIndex, selected, toggle, selection)

private fun invokeItemOffsetAction(
  action: (item: PendingCaptureListItemUiModel, row: Int, offset: IntOffset, selection: List<Any>) -> Unit,
  item: PendingCaptureListItemUiModel,
  row: Int,
  selection: List<Any>,
  offset: IntOffset,
): Unit = action(item, row, offset, selection)

/**
 * The rowKey is passed here, which identifies the list row and not the track.
 */
private fun invokeWithItemKey(action: (rowKey: String) -> Unit, item: PendingCaptureListItemUiModel): Unit = action(item.rowKey)

/**
 * The returned result disposes through PinnedHandleDisposer, which holds the given state. The
 * effect scope parameter is not used.
 */
private fun rememberStateEffect(state: MutableState<Any?>, scope: DisposableEffectScope): DisposableEffectResult =
  PinnedHandleDisposer(state)

/**
 * These checks read both State values when they are called, not when they are created, so they
 * always use the latest predicate and eligibility.
 */
private fun checkDropAccepted(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

private fun checkDragAccepted(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

private fun checkDropTarget(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

private fun checkDragTarget(
  state: State<(Any?, List<Any>, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: List<Any>,
  scope: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures, scope)

/**
 * This is the placement-only form of the check and takes no pending-capture list.
 */
private fun checkPlacementAccepted(
  state: State<(Any?, PlaylistReorderDropRegistry.Placement) -> Boolean>,
  eligibility: State<Any?>,
  pendingCaptures: PlaylistReorderDropRegistry.Placement,
): Boolean = state.value(eligibility.value, pendingCaptures)

/**
 * The result is tied to the given string, so disposing the effect undoes the drop registration
 * made for that value.
 */
private fun rememberTitleEffect(values: String, scope: DisposableEffectScope): DisposableEffectResult =
  PlaylistDropUnregisterEffect(values)

/**
 * This works like the title effect, but disposal goes through SecondaryDropUnregisterEffect.
 */
private fun rememberSubtitleEffect(values: String, scope: DisposableEffectScope): DisposableEffectResult =
  SecondaryDropUnregisterEffect(values)

// Draws the content, then covers it with a rect of the given color at the state's alpha.
private fun drawFadedOverlay(color: Color, alpha: State<Float>, scope: ContentDrawScope) {
    // Content is drawn first so the rect lands on top of it; reversing the calls would hide the
    // overlay under the content.
    scope.drawContent()
    scope.drawRect(color = color.copy(alpha = readFloatState(alpha)))
}

/**
 * Reads the animatable's current value once per layer pass.
 */
private fun applyAnimatedAlpha(alpha: Animatable<Float, *>, gl: GraphicsLayerScope) {
    gl.alpha = alpha.value
}
