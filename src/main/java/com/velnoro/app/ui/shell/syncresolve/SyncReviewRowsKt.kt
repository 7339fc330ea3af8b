/*
 * Turns folder and playlist merge changes into display rows for the sync review screen, and
 * derives what each side of a playlist change shows. buildReviewRows picks and orders the
 * top-level entries by TrackViewFilter, and buildTrackGroup and buildTrackRows expand a single
 * playlist into track rows. leftStatus and rightStatus split one combined PlaylistChangeStatus
 * into a per-side status, which toReviewOperation then collapses into a coarse operation. The
 * remaining extensions answer yes/no questions about a change from its status, conflict
 * resolution, snapshots and metadata.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.TagSnapshotChange.TagChange
import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.p3.domain.sync.merge.FolderChange
import com.velnoro.p3.domain.sync.merge.MergeRules
import com.velnoro.p3.domain.sync.merge.MergeRules.hasAttention
import com.velnoro.p3.domain.sync.merge.MergeRules.hasTrackAttention
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter

internal fun buildReviewRows(
    folders: List<FolderChange>,
    playlists: List<PlaylistChange>,
    filter: TrackViewFilter,
): List<SyncReviewEntry> {
    // SelectedAttention keeps every playlist but puts those with attention first, because false
    // sorts before true; sortedWith is stable, so order within each group is kept. AttentionOnly
    // applies the same test as hasUnresolvedConflict.
    val filteredPlaylists =
        when (filter) {
            TrackViewFilter.ChangesOnly ->
                playlists.filter { it.hasAttention() }
            TrackViewFilter.SelectedAttention ->
                playlists.sortedWith(
                    compareBy<PlaylistChange> { !it.hasAttention() },
                )
            TrackViewFilter.AttentionOnly ->
                playlists.filter { it.detail?.resolution == null && it.detail != null }
        }
    val regularPlaylistRows =
        filteredPlaylists.map { playlist: PlaylistChange ->
            SyncReviewEntry.PlaylistEntry(change = playlist)
        }
    // Under AttentionOnly, folder rows are left out entirely.
    if (filter == TrackViewFilter.AttentionOnly) {
        return regularPlaylistRows
    }
    // The index is the folder's position in the unfiltered list, and folders always come before
    // playlists.
    val allFolderRows =
        folders.mapIndexed { index: Int, change: FolderChange ->
            SyncReviewEntry.FolderEntry(index = index, change = change)
        }
    return allFolderRows + regularPlaylistRows
}

// ChangesOnly narrows to the playlist's changed tracks and flags the rows as filtered; the other
// filters show the whole merged playlist
internal fun buildTrackGroup(
    change: PlaylistChange,
    playlistFilter: TrackViewFilter,
): SyncReviewExpandedTrackRows =
    when (playlistFilter) {
        // These two filters produce the same rows, so the filter only changes which playlists are
        // listed, not how one expands.
        TrackViewFilter.AttentionOnly,
        TrackViewFilter.SelectedAttention,
        -> SyncReviewExpandedTrackRows(rows = buildTrackRows(change), changesFiltered = false)
        TrackViewFilter.ChangesOnly -> {
            // These rows come from change.tracks in their stored order, not from
            // MergeRules.trackChanges, and are never sorted, even for unordered playlists.
            val changedRows =
                change.tracks
                    .filter { it.hasTrackAttention() }
                    .map { track ->
                        SyncReviewTrackDisplayRow(key = track.key, left = track, right = track, union = track)
                    }
            SyncReviewExpandedTrackRows(rows = changedRows, changesFiltered = true)
        }
    }

// Ordered playlists keep source order; unordered ones sort by the lowercased sort name, falling
// back to the name
internal fun buildTrackRows(change: PlaylistChange): List<SyncReviewTrackDisplayRow> =
    if (change.playlist.hasOrder) {
        // Each row uses the same track for left, right and union, so any per-side difference has
        // to come from the track itself.
        MergeRules.trackChanges(change).map { track ->
            SyncReviewTrackDisplayRow(key = track.key, left = track, right = track, union = track)
        }
    } else {
        // The comparison is case-sensitive once the fallback name is used: a track with no
        // sortName named "Zed" sorts before sortName "apple", because 'Z' (90) is less than 'a'
        // (97). Ties keep trackChanges order.
        val sorted =
            MergeRules
                .trackChanges(change)
                .sortedBy { it.sortName?.lowercase() ?: it.name }
        sorted.map { track ->
            SyncReviewTrackDisplayRow(key = track.key, left = track, right = track, union = track)
        }
    }

/**
 * Renames on either side and ConflictModified count here and also in hasRemoteChange, so those
 * changes report both sides as changed.
 */
internal fun hasLocalChange(change: PlaylistChange): Boolean =
    (change.leftSnapshot != null) || (change.status == PlaylistChangeStatus.AddedLeft) ||
        (change.status == PlaylistChangeStatus.RenamedLeft) ||
        (change.status == PlaylistChangeStatus.RenamedRight) ||
        (change.status == PlaylistChangeStatus.RenamedMergedLeft) ||
        (change.status == PlaylistChangeStatus.ConflictModified)

/**
 * Mirrors hasLocalChange: an AddedLeft playlist with no right snapshot is false here.
 */
internal fun hasRemoteChange(change: PlaylistChange): Boolean =
    (change.rightSnapshot != null) || (change.status == PlaylistChangeStatus.AddedRight) ||
        (change.status == PlaylistChangeStatus.RenamedLeft) ||
        (change.status == PlaylistChangeStatus.RenamedRight) ||
        (change.status == PlaylistChangeStatus.RenamedMergedLeft) ||
        (change.status == PlaylistChangeStatus.ConflictModified)

// TagOnly when the side's tag diff adds or removes anything
private fun tagChangeStatus(tagChange: TagChange?): PlaylistChangeStatus? {
    // A null diff counts as zero changes, so both a null diff and an empty diff return null.
    val changed = (tagChange?.added?.size ?: 0) + (tagChange?.removed?.size ?: 0)
    return if (changed > 0) PlaylistChangeStatus.TagOnly else null
}

/**
 * RenamedMergedLeft shows as RenamedLeft on this side, and a right-only rename shows nothing.
 * ConflictModified with no left diff reads as a removal on the left. AddedRight, RemovedRight,
 * TagOnly and Unchanged fall through to the left tag diff.
 */
internal fun leftStatus(change: PlaylistChange): PlaylistChangeStatus? =
    when (change.status) {
        PlaylistChangeStatus.AddedLeft -> PlaylistChangeStatus.AddedLeft
        PlaylistChangeStatus.RenamedLeft -> PlaylistChangeStatus.RenamedLeft
        PlaylistChangeStatus.RenamedMergedLeft -> PlaylistChangeStatus.RenamedLeft
        PlaylistChangeStatus.RemovedLeft -> PlaylistChangeStatus.RemovedLeft
        PlaylistChangeStatus.ConflictModified ->
            if (change.leftTagChange == null) {
                PlaylistChangeStatus.RemovedLeft
            } else {
                tagChangeStatus(change.leftTagChange)
            }
        PlaylistChangeStatus.RenamedRight -> null
        else -> tagChangeStatus(change.leftTagChange)
    }

/**
 * Not an exact mirror of leftStatus: RenamedLeft shows nothing here, while RenamedMergedLeft shows
 * RenamedRight, so a merged rename appears as renamed on both sides.
 */
internal fun rightStatus(change: PlaylistChange): PlaylistChangeStatus? =
    when (change.status) {
        PlaylistChangeStatus.AddedRight -> PlaylistChangeStatus.AddedRight
        PlaylistChangeStatus.RenamedLeft -> null
        PlaylistChangeStatus.RenamedMergedLeft -> PlaylistChangeStatus.RenamedRight
        PlaylistChangeStatus.RenamedRight -> PlaylistChangeStatus.RenamedRight
        PlaylistChangeStatus.ConflictModified ->
            if (change.rightTagChange == null) {
                PlaylistChangeStatus.RemovedRight
            } else {
                tagChangeStatus(change.rightTagChange)
            }
        PlaylistChangeStatus.RemovedRight -> PlaylistChangeStatus.RemovedRight
        else -> tagChangeStatus(change.rightTagChange)
    }

/**
 * With no else branch, adding a status constant makes this when fail to compile. Unchanged yields
 * no operation.
 */
internal fun PlaylistChangeStatus.toReviewOperation(): SyncReviewOperation? =
    when (this) {
        PlaylistChangeStatus.AddedLeft,
        PlaylistChangeStatus.AddedRight,
        -> SyncReviewOperation.Added
        PlaylistChangeStatus.RemovedLeft,
        PlaylistChangeStatus.RemovedRight,
        -> SyncReviewOperation.Removed
        PlaylistChangeStatus.RenamedLeft,
        PlaylistChangeStatus.RenamedRight,
        PlaylistChangeStatus.RenamedMergedLeft,
        -> SyncReviewOperation.Renamed
        PlaylistChangeStatus.TagOnly,
        PlaylistChangeStatus.ConflictModified,
        -> SyncReviewOperation.Modified
        PlaylistChangeStatus.Unchanged -> null
    }

/**
 * A change with no detail never counts as an unresolved conflict.
 */
internal fun PlaylistChange.hasUnresolvedConflict(): Boolean = detail?.resolution == null && detail != null

// Removals, and a ConflictModified whose resolution points at a side that has no tag diff
internal val PlaylistChange.needsReview: Boolean
    get() {
        // For example, ConflictModified with leftTagChange null and resolution ConflictMismatch is
        // a tombstone. NameMismatch with only the left diff missing is not one.
        val resolution = detail?.resolution
        val tagTombstone =
            status == PlaylistChangeStatus.ConflictModified &&
                resolution != null &&
                (
                    (leftTagChange == null && resolution == ConflictResolution.ConflictMismatch) ||
                        (rightTagChange == null && resolution == ConflictResolution.NameMismatch)
                )
        // Removals need review whatever their resolution.
        return status == PlaylistChangeStatus.RemovedLeft ||
            status == PlaylistChangeStatus.RemovedRight ||
            tagTombstone
    }

// NameMismatch shows the right side's name; everything else the left's
internal val PlaylistChange.displayName: String
    get() =
        if (detail?.resolution is ConflictResolution.NameMismatch) {
            rightName
        } else {
            leftName
        }

/**
 * The right snapshot wins when both exist. The result is null when neither snapshot, or its
 * source, is present.
 */
internal fun PlaylistChange.sourceTypeOf(): SourceType? =
    (rightSnapshot ?: leftSnapshot)?.source?.type

// Syncable sources only: the always-linkable types pass outright, the others need a "url" metadata entry
internal fun PlaylistChange.hasUrlPlaylist(): Boolean {
    // An unknown or non-syncable type returns false before any metadata is checked.
    val type = sourceTypeOf()
    if (type == null ||
        !type.isSyncable()
    ) {
        return false
    }
    // These three types return true without looking at metadata.
    if (type == SourceType.ReleaseRadar ||
        type == SourceType.SavedAlbums ||
        type == SourceType.NewReleases
    ) {
        return true
    }
    // Only playlist-level metadata is checked, and the key must equal "url" exactly.
    return metadata.any { it.key == "url" }
}

/**
 * Uses the same type gate as hasUrlPlaylist, but then returns true if any single track carries a
 * "url" key. A playlist with no tracks returns false.
 */
internal fun PlaylistChange.hasUrlTrack(): Boolean {
    val type = sourceTypeOf()
    if (type == null ||
        !type.isSyncable()
    ) {
        return false
    }
    if (type == SourceType.ReleaseRadar ||
        type == SourceType.SavedAlbums ||
        type == SourceType.NewReleases
    ) {
        return true
    }
    return tracks.any { track: TrackChange -> track.metadata.any { it.key == "url" } }
}
