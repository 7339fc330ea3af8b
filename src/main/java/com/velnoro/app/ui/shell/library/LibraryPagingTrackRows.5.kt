package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.PinnableContainer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.PlaylistItemKey
import com.velnoro.p3.domain.core.PlaylistRow
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.core.TrackSourceSettings
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.core.tagDragKey
import com.velnoro.p3.domain.section.TrackSectionPage
import com.velnoro.p3.platform.opensubsonic.isExcluded
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentSecondary.BrandAccent
import com.velnoro.playlist.ui.dnd.DragBoundsRegistry
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.DropTargetRegistry
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.shell.sidebar.stripSidebarPrefix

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
