package com.velnoro.p3.domain.sync.merge

import com.velnoro.p3.domain.sync.PlaylistSnapshot
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide

/**
 * What a sync changed in one list: its tracks' changes. [localPlaylistId] is the library list's
 * TagKeys key, [playlistId] the list's id at its source; [detail] is the list's conflict, when
 * both sides changed it, and [snapshot] the list as the source holds it now.
 */
data class PlaylistChange(
    val localPlaylistId: String,
    val playlistName: String,
    val tracks: List<TrackChange> = emptyList(),
    val playlistId: String = localPlaylistId,
    val detail: PlaylistConflict? = null,
    val snapshot: PlaylistSnapshot? = null,
)

/** The sync merge dialog's name for a list's changes. */
typealias PlaylistMergePreview = PlaylistChange

/** A list changed on both sides; the user picks the side to keep ([resolution]). */
data class PlaylistConflict(val resolution: ConflictResolution? = null)

/** How a list's conflict is settled: the Tangle side's tracks are kept, or the source's list's name and tracks. */
sealed interface ConflictResolution {
    data object ConflictMismatch : ConflictResolution
    data object NameMismatch : ConflictResolution
}

/** How one track of a list changed, on each side that changed it; [holds] are the sides held back from the sync. */
data class TrackChange(
    val trackKey: String,
    val title: String? = null,
    val artist: String? = null,
    val changes: Map<SyncChangeSide, SyncChangeKind> = emptyMap(),
    val holds: Map<SyncChangeSide, HoldReason> = emptyMap(),
    val albumArt: String? = null,
) {
    val changeSides: Set<SyncChangeSide> get() = changes.keys

    /** The decision on this track's change on [side] in the list [playlistKey]; null when that side did not change it. */
    fun changeIdentity(playlistKey: String, side: SyncChangeSide): ReviewDecision? =
        changes[side]?.let { ReviewDecision(playlistKey, trackKey, side, it) }
}

/** Which of a review's tracks the dialog shows. */
enum class TrackViewFilter { All, ChangesOnly, ConflictsOnly }

/** What a sync that waits for review reports, for the merge dialog's header. */
data class MergeReport(val sourceDisplayName: String)

object MergeCounter {
    /** How many of the source's lists are gone from it (every track of the list removed there); null when none is. */
    fun countMissingLists(playlists: List<PlaylistChange>): Int? =
        playlists.count { list ->
            list.snapshot?.items?.isEmpty() == true && list.tracks.isNotEmpty() &&
                list.tracks.all { it.changes[SyncChangeSide.Platform] == SyncChangeKind.Remove }
        }.takeIf { it > 0 }
}
