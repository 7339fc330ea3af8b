package com.velnoro.app.ui.shell.library

import androidx.compose.ui.unit.IntOffset
import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel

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
