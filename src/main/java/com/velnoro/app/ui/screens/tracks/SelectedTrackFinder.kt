/*
 * Returns the pending-capture model whose stableTrackId matches the selected id, but only when
 * exactly one id is selected; zero or several ids, or no matching item, give null.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.ui.screens.tracks.uimodel.PendingCaptureListItemUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.TracksListItem

class SelectedTrackFinder {
    suspend fun find(
        selectedIds: Set<Long>,
        tracks: List<TracksListItem>
    ): PendingCaptureListItemUiModel? {
        if (selectedIds.size != 1) return null
        val trackId = selectedIds.single()
        return tracks
            .filterIsInstance<TracksListItem.PendingCaptureItem>()
            .map { it.model }
            .firstOrNull { it.stableTrackId == trackId }
    }
}
