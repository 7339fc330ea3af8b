package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.data.file.FileMetadata
import com.velnoro.p3.data.file.FileSelection
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Pure-function helpers for the per-source settings screens. They turn the raw
 * inputs (source, tag list, metadata, selection, timestamps) into the values
 * the screens render, without any Compose dependency.
 */

/**
 * Returns [source] when present; otherwise falls back to the source of the
 * first tag in [tags]. Returns `null` when neither has data.
 */
fun resolveSource(
    source: Source?,
    tags: List<Tag>,
): Source? = source ?: tags.firstOrNull()?.source?.source

/**
 * Builds the [SourceOverviewStatusCardMetrics] from the metadata, selection,
 * tags and the last import time, measured against [now].
 */
fun createNavRow(
    metadata: FileMetadata?,
    file: FileSelection?,
    tags: List<Tag>,
    versionImportedAt: Instant?,
    now: Instant = Clock.System.now(),
): SourceOverviewStatusCardMetrics = SourceOverviewStatusCardMetrics(
    lists = itemCountText(metadata, file, tags),
    tracks = totalCountText(metadata, file),
    lastSync = timeAgoText(versionImportedAt, now),
)

/**
 * Picks the first positive count from the metadata, then the selection, then
 * the tag list; "0" when none is positive.
 */
fun itemCountText(metadata: FileMetadata?, selection: FileSelection?, tags: List<Tag>): String {
    if (metadata != null) {
        if (metadata.matchedTrackCount > 0) return metadata.matchedTrackCount.toString()
        if (metadata.trackCount > 0) return metadata.trackCount.toString()
    }
    if (selection != null) {
        // Subtracting skipped from total can go negative when skippedCount exceeds totalCount;
        // clamping keeps it at 0 so the check falls through to the tag list. Example: total 10,
        // skipped 3 gives "7".
        val includedCount = (selection.totalCount - selection.skippedCount).coerceAtLeast(0)
        if ( includedCount > 0) return includedCount.toString()
    }
    if (tags.isNotEmpty()) return tags.size.toString()
    return "0"
}

/**
 * Unlike the item count, a present metadata row wins even when its fileCount is 0; the selection
 * is read only when metadata is null.
 */
fun totalCountText(metadata: FileMetadata?, file: FileSelection?): String = when {
    metadata != null -> metadata.fileCount.toString()
    file != null -> file.fileCount.toString()
    else -> "0"
}

/** Formats [ts] relative to [now] as "Just now" / "5m ago" / "2h ago" / "3d ago", or "Never" when absent. */
fun timeAgoText(ts: Instant?, now: Instant): String {
    if (ts == null) return "Never"
    val d = now - ts
    // A timestamp later than now gives a negative duration; clamping each unit to 0 makes it read
    // "Just now" instead of a negative age.
    val minutes = d.inWholeMinutes.coerceAtLeast(0)
    val hours = d.inWholeHours.coerceAtLeast(0)
    val days = d.inWholeDays.coerceAtLeast(0)
    return when {
        minutes < 1L -> "Just now"
        // Units are whole and truncated: 90 seconds gives "1m ago", 59 minutes still reads in
        // minutes, and 25 hours gives "1d ago".
        hours < 1L -> "${minutes}m ago"
        days < 1L -> "${hours}h ago"
        else -> "${days}d ago"
    }
}
