package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.MergeRules
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackChangeType
import com.velnoro.p3.domain.sync.review.ChangeLabels
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.p3.domain.sync.review.SyncChangeSide

/**
 * Applies [actions] over [baseline], grouped by tag id and in order. A change
 * that an action turns into null is dropped.
 */
fun mergeActions(
    baseline: List<PlaylistChange>,
    actions: List<ResolveAction>,
): List<PlaylistChange> {
    // With no actions the baseline list itself is returned, so no status reset runs on any change.
    if (actions.isEmpty()) return baseline
    // Grouping keeps each tag's actions in their original order, so the fold applies them in the
    // order they were recorded.
    val byTag = actions.groupBy { it.tagIdAtSource }
    return baseline.mapNotNull { baseChange ->
        val forTag = byTag[baseChange.tagId] ?: return@mapNotNull baseChange
        // Once an action yields null the fold stays null, so later actions for that tag are
        // skipped and the change is dropped.
        forTag
            .fold(baseChange as PlaylistChange?) { merged, action ->
                merged?.let { applyAction(action, it) }
            }?.let(::resetEmptyStatus)
    }
}

/**
 * Returns null only for an UndoList on a list made or added in Tangle; that removes the whole change.
 */
private fun applyAction(
    action: ResolveAction,
    change: PlaylistChange,
): PlaylistChange? =
    when (action) {
        is ResolveAction.Ignore -> {
            // A row key that matches no track leaves the tracks unchanged.
            change.updateTracks(action.rowKey) { holdForReview(action, it) }
        }

        is ResolveAction.ShowAgain -> {
            change.updateTracks(action.rowKey) { dropHoldReasons(it) }
        }

        is ResolveAction.UndoTrack -> {
            change.updateTracks(action.rowKey) { resolveTrackType(it) }
        }

        is ResolveAction.UndoList -> {
            when (change.status) {
                PlaylistChangeStatus.Created, PlaylistChangeStatus.Added -> {
                    null
                }

                // A removed list becomes Restored with a label rebuilt from the playlist id, list name
                // and source key; the reset step may then turn it into Unchanged.
                PlaylistChangeStatus.Removed -> {
                    change.copy(
                        label = ChangeLabels.label(change.playlistId, change.playlistName, change.sourceKey),
                        status = PlaylistChangeStatus.Restored,
                    )
                }

                else -> {
                    change
                }
            }
        }
    }

/**
 * Runs after every action for the tag is applied, so a change only briefly Restored is not
 * reset.
 */
private fun resetEmptyStatus(change: PlaylistChange): PlaylistChange =
    // A Restored list with no resolution and no track left needing review
    // goes back to Unchanged.
    if (change.status == PlaylistChangeStatus.Restored &&
        change.resolution == null &&
        change.tracks.none(MergeRules::needsReview)
    ) {
        change.copy(status = PlaylistChangeStatus.Unchanged)
    } else {
        change
    }

/** Applies [fn] to the tracks keyed [rowKey]; a null result removes the track. */
private fun PlaylistChange.updateTracks(rowKey: String, fn: (TrackChange) -> TrackChange?): PlaylistChange =
    copy(tracks = tracks.mapNotNull { track -> if (track.sourceKey == rowKey) fn(track) else track })

/**
 * Holds the Tangle side (Ignored) only when the track changed on that side; otherwise the track
 * stays as it is.
 */
private fun holdForReview(
    action: ResolveAction.Ignore,
    track: TrackChange,
): TrackChange {
    // Only the Tangle side is held.
    val scheme = SyncChangeSide.Tangle
    val decision = track.changes[scheme]
    return if (decision != null) {
        track.copy(holds = track.holds + (scheme to HoldReason.Ignored))
    } else {
        track
    }
}

/**
 * Returns a copy even when no Ignored hold is present.
 */
private fun dropHoldReasons(track: TrackChange): TrackChange {
    // Clears Ignored on every side; other reasons stay.
    return track.copy(
        holds =
            track.holds.filterValues { reason ->
                reason != HoldReason.Ignored
            },
    )
}

/** An added row is dropped, an unchanged one stays; any other becomes undone without a Tangle hold. */
private fun resolveTrackType(track: TrackChange): TrackChange? =
    when (track.changeType) {
        // Added rows are removed from the change entirely by updateTracks.
        TrackChangeType.ADDED -> {
            null
        }

        TrackChangeType.UNCHANGED -> {
            track
        }

        else -> {
            // The track is marked undone and its Tangle hold is removed; holds on other sides are
            // kept.
            track.copy(
                undone = true,
                holds = track.holds - SyncChangeSide.Tangle,
            )
        }
    }
