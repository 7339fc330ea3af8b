/*
 * Builds the status line for a single source and a summary across all sources. statusText switches
 * on the status and uses the label, supporting text, queued flag and progress detail.
 * syncingSummary counts busy rows among those not marked SyncsElsewhere.
 */
package com.velnoro.app.ui.shell.syncresolve

/** Maps a [SyncSourceStatusData] to its status text. */
fun statusText(data: SyncSourceStatusData): String =
    when (data.status) {
        SyncSourceStatus.Synced -> {
            val s = data.supportingText
            // Only the first character is lowered, so the supporting text "Today at noon" gives
            // "Synced today at noon".
            if (s != null) {
                // lower-case the first character of the supporting text
                val lower = if (s.isNotEmpty()) s[0].lowercaseChar() + s.substring(1) else s
                "Synced $lower"
            } else {
                "Synced"
            }
        }
        SyncSourceStatus.WaitingToSync ->
            if (data.supportingText != null) "${data.label} \u00b7 ${data.supportingText}"
            else data.label
        SyncSourceStatus.Interrupted ->
            if (data.supportingText != null) "Interrupted \u00b7 ${data.supportingText}"
            else "Interrupted \u00b7 resume to finish"
        // A queued row shows "Waiting…" even when progress detail is present. Otherwise the label
        // "Syncing…" with the detail "3 of 10" gives "Syncing · 3 of 10".
        SyncSourceStatus.Syncing ->
            if (data.queued) "Waiting\u2026"
            else if (data.progressDetail != null)
                "${data.label.removeSuffix("\u2026")} \u00b7 ${data.progressDetail}"
            else data.label
        SyncSourceStatus.Connecting ->
            if (data.queued) "Waiting\u2026" else data.label
        SyncSourceStatus.AwaitingReview -> "Review changes"
        SyncSourceStatus.SyncFailed -> "Sync failed \u00b7 try again"
        SyncSourceStatus.AccountDisconnected -> "Disconnected"
        SyncSourceStatus.Restoring -> data.label
    }

/** A row that takes part in syncing (everything except [SyncSourceActionState.SyncsElsewhere]). */
private fun SyncSourceTableRow.isSyncable(): Boolean =
    actions != SyncSourceActionState.SyncsElsewhere

/** A row that is syncing, connecting or awaiting review. */
private fun SyncSourceTableRow.isBusy(): Boolean =
    when (status.status) {
        SyncSourceStatus.Syncing,
        SyncSourceStatus.Connecting,
        SyncSourceStatus.AwaitingReview -> true
        else -> false
    }

fun syncingSummary(rows: List<SyncSourceTableRow>): String? {
    val syncable = rows.filter { it.isSyncable() }
    val syncing = syncable.filter { it.isBusy() }
    // Returns null when no syncable row is busy, which includes an empty list.
    if (syncing.isEmpty()) return null
    // syncing.single() succeeds here because syncing is non-empty and drawn from the one syncable
    // row. With two busy rows out of five syncable ones, the result is "Syncing 2 of 5 sources".
    return if (syncable.size == 1) "Syncing ${syncing.single().name}"
    else "Syncing ${syncing.size} of ${syncable.size} sources"
}
