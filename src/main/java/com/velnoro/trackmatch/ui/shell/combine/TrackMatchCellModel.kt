/*
 * Holds what one track-match cell shows for a platform, plus derived values the UI reads to decide
 * whether a details view exists and how its entry is labelled.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.StoreOffer
import com.velnoro.p3.platform.search.FoundPlatformTrack

data class TrackMatchCellModel(
    val label: String,
    val tone: TrackMatchCellTone,
    val actions: List<TrackMatchAction>,
    val found: FoundPlatformTrack? = null,
    val confidence: Int? = null,
    val note: String? = null,
    val rejected: List<FoundPlatformTrack> = emptyList(),
    val storeOffers: List<StoreOffer> = emptyList(),
    val inlineKind: TrackMatchInlineKind = TrackMatchInlineKind.Status,
) {
    /**
     * True if any detail exists. For example, a cell with only rejected tracks still has details.
     */
    val hasMatchDetails: Boolean
        get() = found != null || rejected.isNotEmpty() || note != null || storeOffers.isNotEmpty()

    val foundTrack: FoundPlatformTrack? get() = found

    val detailsLabel: String
        get() = if (tone == TrackMatchCellTone.NeedsCheck) "Review" else "Details"
}
