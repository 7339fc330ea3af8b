/*
 * Builds the three-page review pager and the strings its header and badges show. Only playlist
 * entries become rows, and the same rows appear on every page in the same order. For each page,
 * buildRow picks the badge and name for that column. It adds track rows only when the row's key is
 * expanded, and its conflict share comes from buildConflict. Only the After sync page gets row
 * actions and the list undo flag. summarize and its helpers join grouped counts into one line.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.TrackChange
import com.velnoro.p3.domain.sync.merge.TrackViewFilter

internal fun buildPagerUiModel(
    list: List<SyncReviewEntry>,
    title: String,
    expandedKeys: Set<String>,
    filter: TrackViewFilter,
    // Per (list, track) row actions for the After sync page; null offers none.
    actionsFor: ((PlaylistChange, TrackChange) -> SyncReviewRowActions)?,
    platformLabel: String,
    canUndoList: (PlaylistChange) -> Boolean,
): ReviewChangesPagerUiModel {
    // Entries that are not playlist entries are dropped, so every page lists one row per playlist
    // change.
    val lists = list.filterIsInstance<SyncReviewEntry.PlaylistEntry>().map { it.change }

    // Shared by all three pages; it captures lists, expandedKeys, filter, actionsFor and
    // canUndoList from the outer call.
    fun page(column: ReviewChangesPagerColumn, label: String): ReviewChangesPagerPageUiModel =
        ReviewChangesPagerPageUiModel(
            column = column,
            label = label,
            rows = lists.map { change ->
                buildRow(
                    change = change,
                    column = column,
                    expanded = change.id in expandedKeys,
                    filter = filter,
                    actionsFor = actionsFor,
                ).let { row ->
                    if (column == ReviewChangesPagerColumn.AfterSync && canUndoList(change)) {
                        // canUndoList is asked only for the After sync page; rows on the other
                        // pages keep the default false.
                        row.copy(canUndoList = true)
                    } else {
                        row
                    }
                }
            },
        )

    // The page order is fixed, and the pager's init requires exactly three pages, so adding or
    // removing one here throws.
    return ReviewChangesPagerUiModel(
        pages = listOf(
            page(ReviewChangesPagerColumn.TangleBeforeSync, "Tangle"),
            page(ReviewChangesPagerColumn.PlatformBeforeSync, platformLabel),
            page(ReviewChangesPagerColumn.AfterSync, "After sync"),
        ),
    )
}

private fun buildRow(
    change: PlaylistChange,
    column: ReviewChangesPagerColumn,
    expanded: Boolean,
    filter: TrackViewFilter,
    actionsFor: ((PlaylistChange, TrackChange) -> SyncReviewRowActions)?,
): ReviewChangesListRowUiModel {
    val hasTangle = tangleChange(change) != null
    val hasPlatform = platformChange(change) != null
    // Example: a change with only a Tangle side is Modified on the Tangle page, NoChangeHere on
    // the platform page and Updated on the After sync page.
    val badge = when (column) {
        ReviewChangesPagerColumn.TangleBeforeSync ->
            if (hasTangle) ReviewChangesListBadge.Modified else ReviewChangesListBadge.NoChangeHere
        ReviewChangesPagerColumn.PlatformBeforeSync ->
            if (hasPlatform) ReviewChangesListBadge.Modified else ReviewChangesListBadge.NoChangeHere
        ReviewChangesPagerColumn.AfterSync ->
            if (!hasTangle && !hasPlatform) ReviewChangesListBadge.NoChangeHere else ReviewChangesListBadge.Updated
    }
    // Collapsed rows carry an empty track list, so rowsFor is called only for expanded rows.
    return ReviewChangesListRowUiModel(
        key = change.id,
        // The platform page shows the list's own name; the other pages show its display name.
        name = if (column == ReviewChangesPagerColumn.PlatformBeforeSync) change.name else displayName(change),
        badge = badge,
        expanded = expanded,
        tracks = if (expanded) buildTrackRows(change, column, filter, actionsFor) else emptyList(),
        conflict = buildConflict(change, column),
    )
}

/** Track rows for one column: that column's cell of each row; the After page also carries the
 *  row actions. */
private fun buildTrackRows(
    change: PlaylistChange,
    column: ReviewChangesPagerColumn,
    filter: TrackViewFilter,
    actionsFor: ((PlaylistChange, TrackChange) -> SyncReviewRowActions)?,
): List<ReviewChangesTrackRowUiModel> =
    rowsFor(change, filter).rows.mapNotNull { trackRow ->
        val track = trackRow.mergedTrack ?: trackRow.tangleTrack ?: trackRow.platformTrack ?: return@mapNotNull null
        // The track is the first non-null of the merged, Tangle and platform tracks; a row with
        // none of them was dropped by mapNotNull.
        val rowModel = track.toRowModel()
        val cell = when (column) {
            ReviewChangesPagerColumn.TangleBeforeSync -> rowModel.tangleCell
            ReviewChangesPagerColumn.PlatformBeforeSync -> rowModel.platformCell
            ReviewChangesPagerColumn.AfterSync -> rowModel.resultCell
        }
        // Actions are requested only on the After sync page, and a null actionsFor leaves every
        // row without actions.
        val actions = if (column == ReviewChangesPagerColumn.AfterSync) actionsFor?.invoke(change, track) else null
        ReviewChangesTrackRowUiModel(
            key = trackRow.rowKey,
            title = track.displayTitle,
            artist = track.artist,
            operationLabel = if (actions?.undone == true) {
                // An undone row action hides the operation label even when the cell has an
                // operation.
                null
            } else {
                cell.operation?.let(::operationLabel)
            },
            present = cell.exists,
            actions = actions,
        )
    }

/** This page's share of the playlist's conflict; the After page has no side of its own. */
private fun buildConflict(
    change: PlaylistChange,
    column: ReviewChangesPagerColumn,
): ReviewChangesConflictUiModel? {
    // A change without detail has no conflict model on any page.
    val detail = change.detail ?: return null
    val sideResolution = when (column) {
        // Side 0 belongs to the Tangle page and side 1 to the platform page; getOrNull leaves the
        // resolution null if that side is absent.
        ReviewChangesPagerColumn.TangleBeforeSync -> detail.sides.getOrNull(0)?.resolution
        ReviewChangesPagerColumn.PlatformBeforeSync -> detail.sides.getOrNull(1)?.resolution
        ReviewChangesPagerColumn.AfterSync -> null
    }
    // On the After sync page, keptHere and canKeepHere are always false, while resolved still
    // follows the detail.
    return ReviewChangesConflictUiModel(
        resolved = detail.resolution != null,
        keptHere = sideResolution != null && detail.resolution == sideResolution,
        canKeepHere = sideResolution != null,
    )
}

/** Exact "Modified" / "No change here" / "Updated" strings. */
internal fun badgeLabel(badge: ReviewChangesListBadge): String =
    when (badge) {
        ReviewChangesListBadge.Modified -> "Modified"
        ReviewChangesListBadge.NoChangeHere -> "No change here"
        ReviewChangesListBadge.Updated -> "Updated"
    }

/** "1 playlist · 12 tracks · 0 conflicts · extra" shape; every part is always shown. */
internal fun summarize(
    playlistCount: Int,
    trackCount: Int,
    conflictCount: Int,
    extra: String,
): String {
    // extra is joined as given, so an empty extra still leaves a trailing separator.
    val parts = listOf(
        countLabel(playlistCount, "playlist", "playlists"),
        countLabel(trackCount, "track", "tracks"),
        countLabel(conflictCount, "conflict", "conflicts"),
        extra,
    )
    return parts.joinToString(" · ")
}

/**
 * Only a count of exactly 1 takes the singular, so 0 and -1 read as plural.
 */
private fun countLabel(count: Int, singular: String, plural: String): String =
    formatCount(count) + " " + (if (count == 1) singular else plural)

private fun formatCount(n: Int): String {
    // Taking the absolute value on a Long avoids overflow for Int.MIN_VALUE; the sign is added
    // back below.
    val digits = kotlin.math.abs(n.toLong()).toString()
    // Example: 1234567 reverses to 7654321, chunks into 765, 432 and 1, joins as 765,432,1 and
    // reverses to 1,234,567.
    val grouped = digits.reversed().chunked(3).joinToString(",").reversed()
    return if (n < 0) "-$grouped" else grouped
}
