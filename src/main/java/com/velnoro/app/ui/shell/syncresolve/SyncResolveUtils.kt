package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.review.HoldReason
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.platform.sync.SyncState
import kotlin.ranges.coerceAtLeast

/**
 * Compute the `pendingChanges` count for a [SourceInfo] given its
 * current [SyncState].
 *
 * Case table:
 *  - [SyncState.Completed], [SyncState.CancelledState], [SyncState.FailedState]
 *    → `0`
 *  - any other state, or `null`
 *    → the source's own count (`info.pendingChanges`), never below `0`
 */
fun pendingChangesFor(info: SourceInfo, state: SyncState?): Int = when (state) {
    is SyncState.Completed, is SyncState.CancelledState, is SyncState.FailedState -> 0
    else -> info.pendingChanges.coerceAtLeast(0)
}

/** The sync table's and the review pager's shared helpers and words. */
object SyncResolveUtils {
    /**
     * Return a copy of [map] where every [SyncState.Completed] entry is rebuilt
     * from its first field with empty text fields, and every
     * [SyncState.CancelledState] entry has its `summary` cleared and its
     * `details` emptied. Other entries are kept as they are.
     */
    fun <K> clearSyncDetails(map: Map<K, SyncState>): Map<K, SyncState> {
        // LinkedHashMap keeps the input's iteration order, so a list built from the result keeps the
        // same row order.
        val out = LinkedHashMap<K, SyncState>(map.size)
        for ((src, state) in map) {
            // Completed is built anew, so only the source carries over and other fields take their
            // defaults.
            out[src] = when (state) {
                is SyncState.Completed -> SyncState.Completed(state.source, summary = "", details = "")
                is SyncState.CancelledState -> state.copy(summary = null, details = emptyList())
                else -> state
            }
        }
        return out
    }

    fun undoLabel(): String = "Undo"

    fun keepLabel(): String = "Keep"

    fun changeWord(): String = "Change"

    fun ignoredWord(): String = "Ignored"

    /** What an undone change reads: it is ignored from now on when [willIgnore], else only undone. */
    fun undoneStatus(willIgnore: Boolean): String = if (willIgnore) "Undone, ignored from now on" else "Undone"

    /** The review's actions, handed to its rows by the dialog that shows them. */
    internal val actionsLocal: ProvidableCompositionLocal<SyncReviewActions?> = compositionLocalOf { null }

    /** Whether the rows' menus offer Ignore. */
    val ignoreEnabledLocal: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

    fun defaultTrackLabel(): String = "Unknown track"

    fun ignoreLabel(): String = "Ignore"

    fun showAgainLabel(): String = "Show again"

    fun trackWord(): String = "Track"

    fun whyNotSyncedLabel(): String = "Why it isn\u2019t synced"

    fun notSyncedCount(count: Int): String = "$count not synced"

    fun operationLabel(kind: SyncChangeKind): String = when (kind) {
        SyncChangeKind.Add -> "Added"
        SyncChangeKind.Remove -> "Removed"
        SyncChangeKind.Move -> "Moved"
    }

    fun undoLabelFor(label: String, itemName: String): String = "Undo ${label.lowercase()}: $itemName"

    fun moreActionsLabel(actionName: String): String = "More actions for $actionName"

    fun dontShowAgainLabel(): String = "Don\u2019t sync this change again"

    fun dontShowAgainHint(targetName: String): String = "Later syncs with $targetName leave it as it is."

    /** What a held row's notice reads: an undone change or one the user hid reads as ignored. */
    fun ignoredNoticeText(reason: HoldReason?): String =
        if (reason == null || reason == HoldReason.Ignored || reason == HoldReason.UserHidden) ignoredWord() else "Not synced"

    fun holdReasonLabel(reason: HoldReason, targetName: String): String = when (reason) {
        HoldReason.Ignored, HoldReason.UserHidden -> "Ignored by you"
        HoldReason.Reverted -> "Undone"
        HoldReason.UnsupportedTrack -> "$targetName can\u2019t take this track"
        HoldReason.NoMatch -> "Not found on $targetName"
        HoldReason.UncertainMatch -> "Uncertain match on $targetName"
        HoldReason.Restricted, HoldReason.Unavailable, HoldReason.Blocked -> "Not available on $targetName"
        HoldReason.Other -> "Not synced"
    }

    fun holdReasonText(reason: HoldReason, targetName: String): String = when (reason) {
        HoldReason.Ignored, HoldReason.UserHidden -> "You chose not to sync this. Show again to sync it."
        HoldReason.Reverted -> "You undid this change, so it stays as it was."
        HoldReason.UnsupportedTrack -> "It stays in the list in Tangle and isn\u2019t added on $targetName."
        HoldReason.NoMatch -> "Tangle found no version of it on $targetName."
        HoldReason.UncertainMatch -> "Check the match to add it on $targetName."
        HoldReason.Restricted, HoldReason.Unavailable, HoldReason.Blocked -> "$targetName doesn\u2019t offer this track."
        HoldReason.Other -> "It stays as it is on $targetName."
    }

    /** The lists' changes that are held back from the sync, one group per list, runs of one reason together. */
    internal fun visibleHeldRows(rows: List<PlaylistChange>): List<SyncReviewNotSyncedPlaylistGroup> =
        rows.mapNotNull { list ->
            val held = list.tracks.mapNotNull { track ->
                (track.holds[SyncChangeSide.Platform] ?: track.holds[SyncChangeSide.Tangle])?.let { track to it }
            }.sortedBy { it.second.ordinal }
            if (held.isEmpty()) return@mapNotNull null
            SyncReviewNotSyncedPlaylistGroup(
                tagIdAtSource = list.localPlaylistId,
                name = list.playlistName,
                rows = held.mapIndexed { i, (track, reason) ->
                    SyncReviewNotSyncedTableRow(list, track, reason, firstOfReasonRun = i == 0 || held[i - 1].second != reason)
                },
            )
        }
}

/**
 * Return a copy of [map] with all [SyncState.Completed] and
 * [SyncState.CancelledState] entries removed EXCEPT those whose source
 * satisfies [SourceFilter.matches].
 */
fun keepUnresolvedEntries(
    map: Map<Source, SyncState>,
    filter: SourceFilter,
): Map<Source, SyncState> {
    val out = LinkedHashMap<Source, SyncState>()
    for ((src, state) in map) {
        // A match keeps the entry even if it is Completed or Cancelled.
        val hasIssues = filter.matches(src.id)
        // Entries in any other state are always kept, whatever the filter says.
        val isStale = !hasIssues &&
            (state is SyncState.Completed || state is SyncState.CancelledState)
        if (!isStale) out[src] = state
    }
    // Empty input gives an empty map; order follows the input.
    return out
}

/** What the sync table's rows are doing, for the Sync tab's title: how many sources sync now; null when none does. */
fun summarizeSyncProgress(rows: List<SyncSourceTableRow>): String? =
    rows.flatMap { it.children.ifEmpty { listOf(it) } }.count { isSyncInProgress(it.status, compactChrome = true) }
        .takeIf { it > 0 }?.let { if (it == 1) "Syncing 1 source" else "Syncing $it sources" }
