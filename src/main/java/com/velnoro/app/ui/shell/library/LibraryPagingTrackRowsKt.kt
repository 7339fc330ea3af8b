package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.paging.compose.LazyPagingItems
import com.velnoro.p3.domain.core.TrackVisibilityScope
import com.velnoro.app.ui.screens.tracks.TrackScope
import com.velnoro.app.ui.screens.tracks.toSourceKey
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.playlist.ui.dnd.PlaylistReorderDropRegistry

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
