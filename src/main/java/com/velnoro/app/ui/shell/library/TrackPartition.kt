package com.velnoro.app.ui.shell.library

import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel

/**
 * Parent/child partition plus indexed snapshot lookups for the Tracks list.
 */
internal class TrackPartition(
    val parents: List<PendingCaptureListItemUiModel>,
    val childrenByPostId: Map<String, List<PendingCaptureListItemUiModel>>,
    val snapshotIds: List<Long>,
) {
    // First position wins when a snapshot id occurs more than once.
    private val indexBySnapshotId: Map<Long, Int> =
        HashMap<Long, Int>(snapshotIds.size).also { map ->
            snapshotIds.forEachIndexed { index, id -> if (id !in map) map[id] = index }
        }

    /**
     * Returns the first position of the id in snapshotIds, or -1 when absent, so duplicate ids
     * resolve like List.indexOf.
     */
    fun indexOfSnapshot(snapshotId: Long): Int = indexBySnapshotId[snapshotId] ?: -1
}
