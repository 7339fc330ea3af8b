/*
 * Renders the library's track table as a lazy list inside a box that tracks its own window bounds,
 * registers itself as a drop target for the current tag's playlist, and works out which playlist
 * row or tag target a drag is over. LibraryTrackList reads the shared DragState and the two drop
 * registries on every recomposition and turns them into a highlighted target key and placement. It
 * passes these, along with every row callback, to TrackListBody, which builds the LazyColumn
 * through addZeroStateItems. The list bounds go from onGloballyPositioned into listBounds state.
 * From there they feed the registry rect, the drag hit tests, the edge auto-scroll and the rows.
 * The visible part of the header item, measured by headerOverlapPx through HeaderKey, insets the
 * vertical scrollbar.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.core.playlistKey
import com.velnoro.p3.ui.designsystem.components.HorizontalScrollbar
import com.velnoro.p3.ui.designsystem.components.LazyListScrollbar
import com.velnoro.p3.ui.designsystem.components.TangleTableSourceAction
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.playlist.ui.dnd.rememberDragEdgeAutoScroll
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.DropTargetRegistry
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderEligibility
import com.velnoro.p3.ui.screens.tracks.uimodel.CaptureProvenanceBadge
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.p3.ui.table.TableColumn
import kotlinx.coroutines.flow.drop

/**
 * Hosts the paged track table plus its scrollbars and drag-and-drop wiring. Most parameters are
 * handed on unchanged to TrackListBody. The ones used here are tag, reorderEligibility,
 * boundsProvider, isDragActive, scrollKey, sortIndex and the two scroll states.
 */
@Composable
internal fun LibraryTrackList(
    content: LazyListScope.() -> Unit,
    boundsProvider: () -> Rect?,
    items: LazyPagingItems<LibraryPagingTrack>,
    rowKeyIndex: RowKeyIndex? = null,
    pendingCaptures: List<PendingCaptureListItemUiModel>? = emptyList(),
    isSearching: Boolean = false,
    isSelecting: Boolean = false,
    hasFilter: Boolean = false,
    query: String = "",
    emptyMessage: String? = null,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    columns: List<TableColumn>,
    scrollState: ScrollState,
    listState: LazyListState,
    scrollKey: Any? = null,
    sortIndex: Int = 0,
    selectedIds: Set<Long>,
    playlistKeys: Set<PlaylistItemKey>,
    anchor: Pair<Long, String>?,
    expandedKeys: Set<String>,
    trackScope: TrackScope,
    tag: Tag?,
    captureBadges: Map<Long, List<CaptureProvenanceBadge>>,
    showArtwork: Boolean = true,
    visibilityScope: TrackVisibilityScope? = TrackVisibilityScope.All,
    reorderEligibility: PlaylistReorderEligibility,
    canDropTrack: (LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    canDropGroup: (LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    canDropOne: (LibraryTrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean,
    isDragActive: () -> Boolean,
    onKeyedDrop: (String, List<Long>, Map<Long, String>) -> Boolean,
    onBoundsChanged: (Rect) -> Unit,
    requester: FocusRequester,
    focusedId: Long?,
    trackSources: List<TrackSource>,
    showSource: Boolean,
    showStatus: Boolean,
    showMeta: Boolean,
    showTags: Boolean,
    showAddedOn: Boolean = false,
    sourceActions: (Track2) -> Map<SourceKind, TangleTableSourceAction>,
    onTrackTap: (Track2, Int, Boolean, Boolean) -> Unit,
    onCaptureTap: (Track, Int, Boolean, Boolean) -> Unit,
    onTrackLink: (Track2, Int, String, Boolean) -> Unit,
    onTrackOpen: (Track2, Int, String, Boolean) -> Unit,
    onTrackMenu: (Track2, TrackLink?, Track?, Int, IntOffset) -> Unit,
    onPendingTap: (Long, Int, Boolean, Boolean, List<Long>) -> Unit = { _, _, _, _, _ -> },
    onPendingMenu: (PendingCaptureListItemUiModel, Int, IntOffset, List<Long>) -> Unit = { _, _, _, _ -> },
    onTrackDrag: (Track2, IntOffset) -> Unit,
    onTrackDragEnd: (Track2, IntOffset) -> Unit,
    onSearchChange: (String) -> Unit,
    onTrackDropped: (Track2, TrackLink, Boolean, Boolean, Int) -> Unit,
    onTrackMoved: (Track2, TrackLink, Track2, Boolean, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Compact chrome turns off horizontal scrolling and the horizontal scrollbar, sets the
    // vertical scrollbar's end padding to zero and picks a different top padding.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    val interactionSource = remember { MutableInteractionSource() }
    // Hover state comes from the box's hoverable modifier and is given to both scrollbars.
    val isHovered by interactionSource.collectIsHoveredAsState()
    // The lambda given to the registry stays alive across recompositions because it is remembered
    // per tagKey. Reading through rememberUpdatedState means it always calls the newest
    // isDragActive, not the one captured at registration.
    val currentIsDragActive by rememberUpdatedState(isDragActive)
    // Null until the first layout pass. While null, the registry rect is not updated and
    // playlistTarget stays null, because the contains check gives null rather than true.
    var listBounds by remember { mutableStateOf<Rect?>(null) }

    // Registers the list as a drop target for the tag's playlist.
    val dropTargetKey: String? = if (tag == null) {
        // With no tag nothing is registered. The LaunchedEffect below then returns at once, and
        // the dispose block has nothing to unregister.
        null
    } else {
        val tagKey = tag.playlistKey()
        // Registration happens once per playlist key. A new tag produces a new key, which reruns
        // the LaunchedEffect for the rect and, through the DisposableEffect keyed on
        // dropTargetKey, unregisters the old key.
        remember(tagKey) {
            // The registry returns the key used for later rect updates and unregistering.
            // Placement is fixed to After for this whole-list target.
            DropTargetRegistry.register(
                { _ -> currentIsDragActive() },
                tagKey,
                forcedPlacement = PlaylistReorderDropRegistry.Placement.After,
            )
        }
    }

    // Keyed on both values, so the registry rect is sent again whenever the key or the measured
    // bounds change. Nothing is sent until both are known.
    LaunchedEffect(dropTargetKey, listBounds) {
        val key = dropTargetKey ?: return@LaunchedEffect
        val bounds = listBounds ?: return@LaunchedEffect
        // Bounds are in window pixels. Width and height are truncated to Int, so a 320.7 px wide
        // list is registered as 320.
        DropTargetRegistry.updateTargetRect(
            key,
            bounds.topLeft,
            IntSize(bounds.width.toInt(), bounds.height.toInt()),
        )
    }

    // onDispose captures the key from the composition that created it, so a key change unregisters
    // the previous key before the new effect starts.
    DisposableEffect(dropTargetKey) {
        onDispose {
            if (dropTargetKey != null) {
                DropTargetRegistry.unregister(dropTargetKey)
            }
        }
    }

    // Exposes reorder eligibility in the semantics tree as a test tag.
    val reorderTestTag = if (reorderEligibility.canReorder) "library-reorder-enabled" else "library-reorder-blocked"

    // Playlist row under the pointer, ignoring the area covered by the excluded bounds.
    val playlistTarget = DragState.startOffset?.let { pointer ->
        if (DragState.isActive && !DragState.isCommitted && reorderEligibility.canReorder &&
            listBounds?.contains(pointer) == true &&
            boundsProvider()?.contains(pointer) != true
        ) {
            // Reached only while a drag is active and not yet committed, reordering is allowed,
            // and DragState.startOffset lies inside this list but outside the rect from
            // boundsProvider. These are plain reads during composition, so the result is
            // recomputed each time this function recomposes.
            PlaylistReorderDropRegistry.hitTest(pointer)
        } else {
            null
        }
    }
    // Placement comes from where the pointer sits within the hit row's bounds. It is null whenever
    // no playlist row was hit.
    val hoverPlacement = playlistTarget?.let { target ->
        DragState.startOffset?.let { pointer ->
            PlaylistReorderDropRegistry.placementFor(target.bounds, pointer)
        }
    }
    // Non-null only if the hit row accepts the dragged DragState.items at that placement. It is
    // used only to decide whether the row's key is highlighted.
    val acceptedPlacement =
        if (playlistTarget != null && hoverPlacement != null &&
            playlistTarget.canAccept(DragState.items, hoverPlacement)
        ) {
            hoverPlacement
        } else {
            null
        }

    // Another tag's drop target under the pointer while dragging items from elsewhere.
    val tagHit = tag
        ?.takeIf { DragState.isActive && !DragState.isCommitted && DragState.sourceKey != it.playlistKey() }
        ?.let { DragState.startOffset }
        ?.let { pointer ->
            if (boundsProvider()?.contains(pointer) != true) DropTargetRegistry.previewAt(pointer) else null
        }

    // A tag target hit takes precedence. Without one, the playlist row's key is highlighted only
    // if the row accepted the drop. A rejected row still yields hoverPlacement below, but with a
    // null key.
    val highlightedTargetKey = tagHit?.targetKey
        ?: if (acceptedPlacement != null) playlistTarget?.key else null
    // The placement comes from the tag hit if there is one, otherwise from the raw hover
    // placement, whether or not it was accepted.
    val highlightedPlacement = tagHit?.placement ?: hoverPlacement

    // Both values are read inside a collector started once per listState, so rememberUpdatedState
    // is needed for it to see the latest values.
    val currentScrollKey by rememberUpdatedState(scrollKey)
    val currentSortIndex by rememberUpdatedState(sortIndex)
    // Scrolls back to the target index whenever the scroll key changes and the list is past it.
    LaunchedEffect(listState) {
        // snapshotFlow only emits when the key changes, and drop(1) skips its first value, so the
        // first composition never scrolls. For example, with sortIndex 0 and first visible item
        // 40, a key change jumps to 0. If the first visible item is already 0, nothing happens.
        snapshotFlow { currentScrollKey }
            .drop(1)
            .collect {
                val index = currentSortIndex
                if (listState.firstVisibleItemIndex > index) {
                    listState.scrollToItem(index)
                }
            }
    }

    val density = LocalDensity.current
    // derivedStateOf re-reads layoutInfo on every layout but only invalidates its readers when the
    // inset value actually changes. It is remembered per listState and density.
    val headerInset by remember(listState, density) {
        derivedStateOf {
            // The pixel overlap is converted to dp for the scrollbar.
            with(density) { headerOverlapPx(listState.layoutInfo.visibleItemsInfo).toDp() }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                // This guard avoids writing state and calling onBoundsChanged on layout passes
                // where the bounds did not move. Each write restarts the registry-rect effect and
                // recomposes this list.
                if (listBounds != bounds) {
                    listBounds = bounds
                    onBoundsChanged(bounds)
                }
            }
            .testTag(reorderTestTag)
            .hoverable(interactionSource)
            .then(
                if (isCompact) {
                    // Compact lists do not scroll horizontally.
                    Modifier
                } else {
                    // Horizontal drags anywhere in the box move the same scrollState that the
                    // HorizontalScrollbar uses. reverseDirection follows the layout direction, so
                    // drags map correctly in right-to-left layouts.
                    Modifier.scrollable(
                        state = scrollState,
                        orientation = Orientation.Horizontal,
                        reverseDirection = ScrollableDefaults.reverseDirection(
                            LocalLayoutDirection.current,
                            Orientation.Horizontal,
                            false,
                        ),
                    )
                },
            ),
    ) {
        // Edge auto-scroll is enabled only when a tag is shown and reordering is allowed. It
        // scrolls by feeding deltas straight into listState, and only while an uncommitted drag
        // carries items.
        rememberDragEdgeAutoScroll(
            listBounds,
            tag != null && reorderEligibility.canReorder,
            { delta -> listState.dispatchRawDelta(delta) },
            { DragState.isActive && !DragState.isCommitted && DragState.items.isNotEmpty() },
        )
        // Arguments are positional and must match TrackListBody's parameter order exactly. Many
        // neighbouring parameters share a type (Booleans, lambdas with the same signature), so a
        // swap would still compile.
        TrackListBody(
            content, items, rowKeyIndex, pendingCaptures, isSearching, isSelecting, hasFilter, query,
            emptyMessage, header, footer, columns, scrollState, listState, selectedIds, playlistKeys,
            anchor, expandedKeys, trackScope, tag, captureBadges, showArtwork, visibilityScope,
            reorderEligibility, listBounds, highlightedTargetKey, highlightedPlacement, requester,
            focusedId, trackSources, showSource, showStatus, showMeta, showTags, showAddedOn,
            sourceActions, onTrackTap, onCaptureTap, onTrackLink, onTrackOpen, onTrackMenu,
            onPendingTap, onPendingMenu, onTrackDrag, onTrackDragEnd, onSearchChange, onTrackDropped,
            onTrackMoved, canDropTrack, canDropGroup, canDropOne, onKeyedDrop,
        )
        // Top padding is 8 dp when compact and searching, 0 dp when compact, and 4 dp otherwise.
        // headerInset is passed separately, and the end padding is 0 dp when compact and 2 dp
        // otherwise.
        LazyListScrollbar(
            listState,
            isHovered,
            if (isCompact && isSearching) {
                CompactSearchScrollbarTopPadding
            } else if (isCompact) {
                CompactScrollbarTopPadding
            } else {
                ScrollbarTopPadding
            },
            Modifier.align(Alignment.TopEnd),
            headerInset,
            if (isCompact) 0.dp else ScrollbarEndPadding,
        )
        if (!isCompact) {
            // Only non-compact lists get a horizontal scrollbar, matching the scrollable modifier
            // above.
            HorizontalScrollbar(
                scrollState,
                isHovered,
                Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

// The scrollbar's room under the column header (the compact list has none, and its search bar above).
internal val ScrollbarTopPadding = 4.dp
internal val CompactScrollbarTopPadding = 0.dp
internal val CompactSearchScrollbarTopPadding = 8.dp
/**
 * Used only when the chrome is not compact.
 */
internal val ScrollbarEndPadding = 2.dp

/**
 * Used both as the header item's key in TrackListBody and as the lookup key in headerOverlapPx.
 * Renaming one without the other makes the inset always 0. For example, a header at offset -30
 * with size 48 gives 18 px. At offset -60 the result is coerced to 0, and a header that is not
 * visible also gives 0.
 */
private const val HeaderKey = "library-list-header"

/** How much of the list's header item still shows at the top, in pixels (none once it scrolled away). */
internal fun headerOverlapPx(visibleItems: List<LazyListItemInfo>): Int =
    visibleItems.firstOrNull { it.key == HeaderKey }?.let { (it.offset + it.size).coerceAtLeast(0) } ?: 0

/**
 * The list's items, as the first commit's paging rows lay them out (addZeroStateItems): its [header] and the
 * items [content] adds, then the pending captures (CaptureTableRow, a group's captures under it) and the paged
 * track rows (LibraryTrackListItem: the loaded row with its copies under it, or a placeholder while its page
 * loads), and a loading or error row while a further page is read; then its [footer]. With no rows it shows one
 * zero state instead: loading, the error with Retry, "No results" for a search or a filter, else [emptyMessage].
 * The parameters hand on to the rows' in the order they take them: [expandedKeys] are the rows opened,
 * [selectedIds] the selected tracks, [focusedId] and [trackSources] the playing track and its sources,
 * [showStatus] whether it plays, [onSearchChange] opens or closes a row by its key, [onTrackLink] and
 * [onTrackOpen] are a row's double click and its artwork's play, [onTrackDrag] and [onTrackDragEnd] its
 * playlists and tags chips, [onTrackDropped] and [onTrackMoved] a copy's click and double click.
 */
@Composable
private fun TrackListBody(
    content: LazyListScope.() -> Unit,
    items: LazyPagingItems<LibraryPagingTrack>,
    rowKeyIndex: RowKeyIndex?, pendingCaptures: List<PendingCaptureListItemUiModel>?,
    isSearching: Boolean, isSelecting: Boolean, hasFilter: Boolean, query: String, emptyMessage: String?,
    header: (@Composable () -> Unit)?, footer: (@Composable () -> Unit)?,
    columns: List<TableColumn>, scrollState: ScrollState, listState: LazyListState,
    selectedIds: Set<Long>, playlistKeys: Set<PlaylistItemKey>, anchor: Pair<Long, String>?, expandedKeys: Set<String>,
    trackScope: TrackScope, tag: Tag?, captureBadges: Map<Long, List<CaptureProvenanceBadge>>, showArtwork: Boolean,
    visibilityScope: TrackVisibilityScope?, reorderEligibility: PlaylistReorderEligibility, listBounds: Rect?,
    highlightedTargetKey: String?, highlightedPlacement: PlaylistReorderDropRegistry.Placement?,
    requester: FocusRequester, focusedId: Long?, trackSources: List<TrackSource>,
    showSource: Boolean, showStatus: Boolean, showMeta: Boolean, showTags: Boolean, showAddedOn: Boolean,
    sourceActions: (Track2) -> Map<SourceKind, TangleTableSourceAction>,
    onTrackTap: (Track2, Int, Boolean, Boolean) -> Unit, onCaptureTap: (Track, Int, Boolean, Boolean) -> Unit,
    onTrackLink: (Track2, Int, String, Boolean) -> Unit, onTrackOpen: (Track2, Int, String, Boolean) -> Unit,
    onTrackMenu: (Track2, TrackLink?, Track?, Int, IntOffset) -> Unit,
    onPendingTap: (Long, Int, Boolean, Boolean, List<Long>) -> Unit,
    onPendingMenu: (PendingCaptureListItemUiModel, Int, IntOffset, List<Long>) -> Unit,
    onTrackDrag: (Track2, IntOffset) -> Unit, onTrackDragEnd: (Track2, IntOffset) -> Unit, onSearchChange: (String) -> Unit,
    onTrackDropped: (Track2, TrackLink, Boolean, Boolean, Int) -> Unit, onTrackMoved: (Track2, TrackLink, Track2, Boolean, Int) -> Unit,
    canDropTrack: (LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    canDropGroup: (LibraryTrackRowModel, List<DragState.PlaylistItem>, PlaylistReorderDropRegistry.Placement) -> Boolean,
    canDropOne: (LibraryTrackRowModel, PlaylistReorderDropRegistry.Placement) -> Boolean,
    onKeyedDrop: (String, List<Long>, Map<Long, String>) -> Boolean,
) {
    // A null capture list is treated the same as an empty one.
    val captures = pendingCaptures.orEmpty()
    val partition = partitionTracks(captures, expandedKeys)
    // Computed from the row keys of all pending captures, in their current order.
    val arrived = rememberArrivedCaptureKeys(captures.map { it.rowKey })
    // The Captured scope lists its captures alone, not the paged tracks.
    val capturesOnly = trackScope is TrackScope.CapturedScope
    val refresh = items.loadState.refresh
    // The zero state is shown when there are no capture parents and either the scope is
    // captures-only or there are no paged items. For example, 0 paged items with 2 capture parents
    // shows rows, while the Captured scope with 0 parents shows the zero state even if paged items
    // exist. Loading and error are ignored in the Captured scope. Searching, a filter or a
    // non-empty query switch the zero state to no results.
    val zeroState = resolveZeroState(
        isLoading = false,
        showZeroState = (capturesOnly || items.itemCount == 0) && partition.parents.isEmpty(),
        isContentLoading = !capturesOnly && refresh is LoadState.Loading,
        isError = !capturesOnly && refresh is LoadState.Error,
        hasNoResults = isSearching || hasFilter || query.isNotEmpty(),
    )
    // The same compact check as the caller, read again from the composition local.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    // The rows read these when they are called, so the long-lived registrations see the latest values.
    val pagingKeys = rememberUpdatedState(items.toPagingSnapshot())
    val bounds = rememberUpdatedState(listBounds)
    val badges = rememberUpdatedState(captureBadges)
    val selected = rememberUpdatedState(selectedIds)
    val pending = rememberUpdatedState(playlistKeys)
    val dropTrack = rememberUpdatedState(canDropTrack)
    val dropGroup = rememberUpdatedState(canDropGroup)
    val dropOne = rememberUpdatedState(canDropOne)
    val keyedDrop = rememberUpdatedState(onKeyedDrop)
    // The first and last rows of the list take a drop before and after them.
    val firstRow = rememberUpdatedState(0)
    // This is the paged item count minus one, so it becomes -1 when no paged items are loaded.
    val lastRow = rememberUpdatedState(items.itemCount - 1)
    // Shares listState with the caller, so the scroll-back effect, header inset and scrollbar all
    // see this list. Items are emitted in order: header and content, then the rows from
    // addZeroStateItems, then the footer.
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // The header is emitted under HeaderKey ahead of the caller's content. A null emptyMessage
        // falls back to "No tracks", and a null visibilityScope falls back to All. Both plain
        // values and their updated-state holders are passed, for example selectedIds alongside
        // selected.
        addZeroStateItems(
            { header?.let { item(key = HeaderKey) { it() } }; content() },
            zeroState, partition, capturesOnly, items, LibraryTablePopulation(false, false, false, null), columns,
            isCompact, scrollState, null, null, emptyMessage ?: "No tracks", "",
            expandedKeys, arrived, selectedIds, onSearchChange, onPendingTap, onPendingMenu, Modifier,
            rowKeyIndex, pagingKeys, tag, showTags, playlistKeys, anchor, trackScope, captureBadges, showArtwork,
            visibilityScope ?: TrackVisibilityScope.All, reorderEligibility, bounds, highlightedTargetKey,
            highlightedPlacement, requester, focusedId, trackSources,
            showSource, showStatus, showMeta, showTags, showAddedOn, sourceActions,
            badges, selected, pending, onTrackTap, onCaptureTap, onTrackLink, onTrackOpen, onTrackMenu,
            onTrackDrag, onTrackDragEnd, onTrackDropped, onTrackMoved,
            dropTrack, dropGroup, dropOne, keyedDrop, firstRow, lastRow,
        )
        // The footer gets a fixed key of its own, separate from HeaderKey, and is the last item in
        // the list.
        footer?.let { item(key = "library-list-footer") { it() } }
    }
}
