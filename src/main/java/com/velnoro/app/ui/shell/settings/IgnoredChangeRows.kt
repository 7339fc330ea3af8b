/*
 * Turns an ignored sync change into a display row's title and detail, with placeholder text when
 * the list, track or change kind is missing.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide

/** Build the display row for an ignored change. */
fun IgnoredSyncChange.toRow(sourceName: String): IgnoredDifference {
    val sideLabel = when (side) {
        SyncChangeSide.Tangle -> "in Tangle"
        SyncChangeSide.Platform -> "on $sourceName"
        // With no side, the label is dropped below, so the text reads just the kind.
        null -> null
    }
    val kindLabel = when (kind) {
        SyncChangeKind.Add -> "Added"
        SyncChangeKind.Remove -> "Removed"
        SyncChangeKind.Move -> "Moved"
        null -> "All changes"
    }
    // For example, Add on the platform gives "Added on <sourceName>", and no kind with no side
    // gives "All changes".
    val changeLabel = listOfNotNull(kindLabel, sideLabel).joinToString(" ")
    val listLabel = listName ?: "Unknown list"
    return if (isWholeList) {
        IgnoredDifference(
            id = id,
            title = listLabel,
            detail = "Whole list · $changeLabel",
        )
    } else {
        val titleLabel = trackTitle ?: "Unknown track"
        // A missing or blank artist or list name is skipped, so no empty " · " parts appear.
        val detailLabel = listOfNotNull(artistName, listLabel, changeLabel)
            .filter { part -> part.isNotBlank() }
            .joinToString(" · ")
        IgnoredDifference(
            id = id,
            title = titleLabel,
            detail = detailLabel,
        )
    }
}
