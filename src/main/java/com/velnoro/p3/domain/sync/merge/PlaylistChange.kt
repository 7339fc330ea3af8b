package com.velnoro.p3.domain.sync.merge

import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide

/** What a sync changed in one list ([changeKey] is the library list's TagKeys key): its tracks' changes. */
data class PlaylistChange(
    val changeKey: String,
    val playlistName: String,
    val tracks: List<TrackChange> = emptyList(),
)

/** How one track of a list changed, on each side that changed it. */
data class TrackChange(
    val trackKey: String,
    val trackTitle: String? = null,
    val trackArtist: String? = null,
    val changes: Map<SyncChangeSide, SyncChangeKind> = emptyMap(),
) {
    val sides: Set<SyncChangeSide> get() = changes.keys

    /** The decision on this track's change on [side] in the list [playlistKey]; null when that side did not change it. */
    fun changeFor(playlistKey: String, side: SyncChangeSide): ReviewDecision? =
        changes[side]?.let { ReviewDecision(playlistKey, trackKey, side, it) }
}
