package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.sync.SourceFilter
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
