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
    val status: PlaylistChangeStatus = PlaylistChangeStatus.Unchanged,
    val label: String? = null,
) {
    /** The change review's names: the list's id at its source, the library's key of it, the conflict's pick. */
    val tagId: String get() = playlistId
    val sourceKey: String get() = localPlaylistId
    val resolution: ConflictResolution? get() = detail?.resolution

    /** The phone's review pager's names: the list's key in the library, its name, its id at the source. */
    val id: String get() = localPlaylistId
    val name: String get() = playlistName
    val originId: String get() = playlistId
}

/** What happened to the list itself in Tangle: nothing, made or added, renamed, removed, or brought back by an undo. */
enum class PlaylistChangeStatus { Unchanged, Created, Added, Renamed, Removed, Restored }

/** How a track's row changed, as the change review reads it. */
enum class TrackChangeType { ADDED, REMOVED, MOVED, UNCHANGED }

/** The sync merge dialog's name for a list's changes. */
typealias PlaylistMergePreview = PlaylistChange

/** A list changed on both sides; the user picks the side to keep ([resolution]). */
data class PlaylistConflict(val resolution: ConflictResolution? = null) {
    /** The two sides, Tangle's and the source's, each with the pick that keeps it. */
    val sides: List<Side> get() = listOf(Side(ConflictResolution.ConflictMismatch), Side(ConflictResolution.NameMismatch))

    data class Side(val resolution: ConflictResolution)
}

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
    val undone: Boolean = false,
) {
    val changeSides: Set<SyncChangeSide> get() = changes.keys
    val sourceKey: String get() = trackKey
    val trackIdAtSource: String get() = trackKey

    /** The phone's review pager's cells: each side's change and whether the list held the track there before the sync. */
    val tangleOperation: TrackChangeType get() = typeOf(changes[SyncChangeSide.Tangle])
    val platformOperation: TrackChangeType get() = typeOf(changes[SyncChangeSide.Platform])
    val resultOperation: TrackChangeType get() = changeType
    val tangleExists: Boolean get() = changes[SyncChangeSide.Tangle] != SyncChangeKind.Remove && changes[SyncChangeSide.Platform] != SyncChangeKind.Add
    val platformExists: Boolean get() = changes[SyncChangeSide.Platform] != SyncChangeKind.Remove && changes[SyncChangeSide.Tangle] != SyncChangeKind.Add

    /** Settled in the review: held back from the sync, or undone. */
    val isSettledChange: Boolean get() = holds.isNotEmpty() || undone

    /** The row's change as the change review reads it: the first side's kind, none once undone. */
    val changeType: TrackChangeType get() = typeOf(changes.values.firstOrNull()?.takeUnless { undone })

    private fun typeOf(kind: SyncChangeKind?): TrackChangeType = when (kind) {
        SyncChangeKind.Add -> TrackChangeType.ADDED
        SyncChangeKind.Remove -> TrackChangeType.REMOVED
        SyncChangeKind.Move -> TrackChangeType.MOVED
        null -> TrackChangeType.UNCHANGED
    }

    /** The decision on this track's change on [side] in the list [playlistKey]; null when that side did not change it. */
    fun changeIdentity(playlistKey: String, side: SyncChangeSide): ReviewDecision? =
        changes[side]?.let { ReviewDecision(playlistKey, trackKey, side, it) }
}

/** Which of a review's tracks the dialog shows. */
enum class TrackViewFilter { All, ChangesOnly, ConflictsOnly }

/** What a sync that waits for review reports, for the merge dialog's header. */
data class MergeReport(val sourceDisplayName: String)

/** Which of a review's lists and tracks still wait for the user. */
object MergeRules {
    /** A track with a change that nothing holds back and that wasn't undone. */
    fun needsReview(track: TrackChange): Boolean = !track.undone && track.changeSides.any { it !in track.holds }

    /** A list that still has something to sync: its own change or a track's. */
    fun isMergeable(list: PlaylistChange): Boolean =
        list.status != PlaylistChangeStatus.Unchanged || list.tracks.any(::needsReview)
}

object MergeCounter {
    /** How many of the source's lists are gone from it (every track of the list removed there); null when none is. */
    fun countMissingLists(playlists: List<PlaylistChange>): Int? =
        playlists.count { list ->
            list.snapshot?.items?.isEmpty() == true && list.tracks.isNotEmpty() &&
                list.tracks.all { it.changes[SyncChangeSide.Platform] == SyncChangeKind.Remove }
        }.takeIf { it > 0 }
}
