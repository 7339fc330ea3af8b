package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceStatus
import com.velnoro.p3.platform.sync.SyncState
import com.velnoro.app.ui.shell.syncresolve.pendingChangesFor

/*
 * Status text and per-source sync summary for the sidebar. Pure (no Android context).
 */

/**
 * Choose the status text to display while a selected source is in a busy state.
 * An active restore hold takes priority, then import, then sync; otherwise [statusText].
 */
fun pickStatusText(
    statusText: String?,
    sourceAwaitingRestore: Boolean,
    isSyncing: Boolean,
    isImporting: Boolean,
): String? = when {
    // This marker string, not display text, must match the literal checked in mergeStatusText,
    // which maps it to no text.
    sourceAwaitingRestore -> "__restore_hold__"
    isImporting -> "Importing…"
    isSyncing -> "Syncing…"
    else -> statusText
}

/**
 * Merge the synced status text with an optimistic override.
 * The override takes precedence unless the synced value is an in-progress marker;
 * the restore-hold marker yields no text.
 */
fun mergeStatusText(syncedStatusText: String?, optimisticStatusText: String?): String? {
    // In-progress markers win over the optimistic text so a pending local edit cannot hide an
    // import or sync; any other synced text is replaced by a non-null override.
    return when (syncedStatusText) {
        "__restore_hold__" -> null
        "Importing…", "Syncing…" -> syncedStatusText
        else -> optimisticStatusText ?: syncedStatusText
    }
}

/**
 * Compute the aggregate sync summary for the sidebar badge over all enabled sources.
 * Pending changes are not counted while the disk restore hold is active.
 */
fun buildSummary(
    sources: Collection<SourceInfo>,
    syncStates: Map<Source, SyncState>,
    unsyncedCountForAliases: Int,
    diskRestoreHoldIsActive: Boolean,
): SidebarCounter {
    // Disabled sources are left out of pending counts and of the paused and failed flags.
    val enabledSources = sources.filter { it.status != SourceStatus.Disabled }
    // With the hold active pending is 0, e.g. three sources with 2, 0 and 5 changes give 0 instead
    // of 7.
    val pending = if (diskRestoreHoldIsActive) 0 else enabledSources.sumOf { source ->
        pendingChangesFor(source, syncStates[source.source])
    }
    val anyPaused = enabledSources.any { syncStates[it.source] is SyncState.PausedState }
    val anyFailed = enabledSources.any { syncStates[it.source] is SyncState.FailedState }
    return SidebarCounter(
        pendingChanges = pending,
        activeDuplicateSuggestions = unsyncedCountForAliases,
        hasInterruptedSource = anyPaused,
        hasCurrentSourceError = anyFailed,
    )
}

/**
 * Return [summary] when [isSourceListActive], or the empty counter otherwise.
 */
fun selectSummary(summary: SidebarCounter, isSourceListActive: Boolean): SidebarCounter =
    if (isSourceListActive) summary else SidebarCounter()
