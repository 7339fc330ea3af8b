package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.paging.compose.LazyPagingItems
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.p3.ui.designsystem.components.rememberTangleTableSkeletonColor
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.playlist.PlaylistReorderEligibility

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
