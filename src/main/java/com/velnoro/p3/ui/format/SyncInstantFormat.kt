package com.velnoro.p3.ui.format

import com.velnoro.p3.domain.core.SyncInstant
import kotlin.time.Clock
import kotlinx.datetime.toLocalDateTime

/**
 * When a sync ended, as the context bar's status line says it: "Last synced: just now", "5m ago",
 * "2h ago", "3d ago", or its date ("12 Mar 2026") after a week, in the instant's time zone.
 */
fun formatSyncInstant(instant: SyncInstant, now: kotlin.time.Instant = Clock.System.now()): String {
    val elapsed = now - instant.time
    val ago = when {
        elapsed.inWholeMinutes < 1 -> "just now"
        elapsed.inWholeHours < 1 -> "${elapsed.inWholeMinutes}m ago"
        elapsed.inWholeDays < 1 -> "${elapsed.inWholeHours}h ago"
        elapsed.inWholeDays < 7 -> "${elapsed.inWholeDays}d ago"
        else -> instant.time.toLocalDateTime(instant.zone).date.let { date ->
            "${date.day} ${date.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)} ${date.year}"
        }
    }
    return "Last synced: $ago"
}
