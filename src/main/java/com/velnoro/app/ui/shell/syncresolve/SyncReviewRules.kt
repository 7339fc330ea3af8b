package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.domain.sync.review.SyncPermissions

/**
 * The sync merge dialog's rules for one track's change in a list: which of its changes the user
 * can still decide (those not held back), the undo's confirmation, the ignores it stores, and the
 * row's flags; with the locals through which the dialog hands its actions to the rows.
 */
internal object SyncReviewRules {
    val showHints: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

    /** The track's changes in the list that no ignore holds back. */
    fun resolveUnheldChanges(track: TrackChange, localPlaylistId: String): List<ReviewDecision> =
        track.changeSides.filter { it !in track.holds }.mapNotNull { track.changeIdentity(localPlaylistId, it) }

    fun collectActiveChanges(track: TrackChange, localPlaylistId: String): List<ReviewDecision> =
        resolveUnheldChanges(track, localPlaylistId)

    fun permissionsFor(playlist: PlaylistChange, canEditSourcePlaylists: Boolean): SyncPermissions =
        SyncPermissions(canEditSourcePlaylists && playlist.tracks.isNotEmpty())

    /** The ignores that keep [changes] of [track] out of later syncs of the sources of [sourceType]. */
    fun ignoredChangesFor(
        track: TrackChange,
        playlist: PlaylistChange,
        sourceType: SourceType,
        changes: List<ReviewDecision>,
        ignoredAtMs: Long,
    ): List<IgnoredSyncChange> = changes.map { change ->
        IgnoredSyncChange(
            id = "${sourceType.name}|${change.listKey}|${change.trackKey}|${change.side}|${change.kind}",
            sourceType = sourceType,
            listKey = change.listKey,
            trackKey = change.trackKey,
            kind = change.kind,
            side = change.side,
            listName = playlist.playlistName,
            trackTitle = track.title,
            artistName = track.artist,
            ignoredAtMs = ignoredAtMs,
        )
    }

    /** The confirmation that undoing [changes] asks for; null where the library can't edit the source's lists. */
    fun buildChangeDialog(
        mode: SyncReviewMode,
        playlist: PlaylistChange,
        track: TrackChange,
        changes: List<ReviewDecision>,
        sourceType: SourceType,
        sourceDisplayName: String,
        permissions: SyncPermissions,
        createdAtMs: Long,
    ): SyncReviewUndoConfirmation? {
        if (!permissions.canEditSourcePlaylists) return null
        val name = track.title ?: "this track"
        val added = changes.any { it.kind == SyncChangeKind.Add }
        return SyncReviewUndoConfirmation(
            tagIdAtSource = playlist.playlistId,
            rowKey = "${playlist.localPlaylistId}|${track.trackKey}",
            keys = changes,
            title = if (added) "Undo adding $name?" else "Undo removing $name?",
            body = if (added) "$name leaves ${playlist.playlistName} in Tangle." else "$name comes back to ${playlist.playlistName} in Tangle.",
            offerDontShowAgain = mode == SyncReviewMode.Sync,
            ignoreEntries = ignoredChangesFor(track, playlist, sourceType, changes, createdAtMs),
        )
    }

    /** The row's flags: undone or ignored in this review, and what it offers. */
    fun changeFlags(
        undoneChanges: Set<ReviewDecision>,
        newlyIgnored: List<IgnoredSyncChange>,
        change: PlaylistChange,
        track: TrackChange,
        showHints: Boolean,
    ): SyncReviewRowActions {
        val active = resolveUnheldChanges(track, change.localPlaylistId)
        val ignored = active.isNotEmpty() && active.all { decision -> newlyIgnored.any { it.matches(it.sourceType, decision) } }
        return SyncReviewRowActions(
            canUndo = active.isNotEmpty(),
            undone = active.isNotEmpty() && active.all { it in undoneChanges },
            willIgnore = ignored,
            canIgnore = active.isNotEmpty(),
            ignored = SyncChangeSide.entries.any { it in track.holds },
            showsMenu = active.isNotEmpty(),
            showsChipAtRest = showHints,
        )
    }
}
