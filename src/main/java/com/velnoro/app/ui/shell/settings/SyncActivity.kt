/*
 * Turns live-sync domain entries and activity items into row models for the Settings sync screen.
 * toActivityItem builds one detail line from three parts: a change summary chosen by the item's
 * kind, a direction and source label, and the item's age from formatRelativeTime. The caller
 * passes in the current time.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.sync.live.LiveSyncEntry
import com.velnoro.p3.domain.sync.live.LiveSyncItem
import com.velnoro.p3.domain.sync.live.LiveSyncMappers
import com.velnoro.p3.domain.sync.live.LiveSyncWriteKind

/** A held entry projected for rendering, with its detail text capitalized and ended with a period. */
internal fun LiveSyncEntry.toSyncRow() = LiveSyncHeldRow(
    sourceId = sourceId,
    tagIdAtSource = tagIdAtSource,
    title = title,
    detail = "${detailText.replaceFirstChar { it.uppercase() }}.",
)

/** An activity row projected for rendering (domain [LiveSyncItem] → row model). */
fun LiveSyncItem.toActivityItem(nowMs: Long): LiveSyncHistoryRow {
    // This when is used as an expression and has no else, so the compiler rejects any new write
    // kind that has no branch here.
    val diff = when (kind) {
        // Only nonzero counts are listed: added 2, moved 1 gives "2 added, 1 moved", and all zeros
        // gives "Tracks changed".
        LiveSyncWriteKind.TRACKS_CHANGED, LiveSyncWriteKind.INCOMING_TRACKS_CHANGED ->
            listOfNotNull(
                if (added > 0) "$added added" else null,
                if (removed > 0) "$removed removed" else null,
                if (moved > 0) "$moved moved" else null,
            ).joinToString(", ").ifEmpty { "Tracks changed" }
                .replaceFirstChar { it.uppercase() }
        LiveSyncWriteKind.RENAMED, LiveSyncWriteKind.INCOMING_RENAMED ->
            if (previousName != null) "Renamed from “$previousName”" else "Renamed"
        LiveSyncWriteKind.CREATED -> "Created"
        LiveSyncWriteKind.DELETED, LiveSyncWriteKind.INCOMING_DELETED -> "Deleted"
    }
    // Incoming kinds read "from <source>", others "to <source>".
    val direction = if (kind.isIncoming) "from" else "to"
    // Undo is offered only while undoneAt is null and the source's profile allows undo.
    return LiveSyncHistoryRow(
        id = id,
        title = title,
        detail = "$diff · $direction ${source.label} · ${formatRelativeTime(nowMs - at)}",
        canUndo = undoneAt == null && LiveSyncMappers.profileFor(source).isUndoable,
        undone = undoneAt != null,
        incoming = kind.isIncoming,
    )
}

/** Compact relative-time phrasing for an activity row's age. */
fun formatRelativeTime(ms: Long): String {
    // Integer division truncates, so 59_999 ms is 0 minutes and a negative age, from a future
    // timestamp, also reads "just now".
    val minutes = ms / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        // 150 minutes gives 2, so "2 h ago".
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        else -> {
            val days = minutes / (24 * 60)
            // 1440 to 2879 minutes is "yesterday", and 2880 minutes is "2 days ago".
            if (days == 1L) "yesterday" else "$days days ago"
        }
    }
}
