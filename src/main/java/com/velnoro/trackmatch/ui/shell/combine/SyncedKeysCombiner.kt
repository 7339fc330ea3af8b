/*
 * Reduces two sync-state maps to the keys whose state is Completed, keeping left and right apart
 * in the returned pair.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncState

private class SyncedKeysCombiner {
    suspend fun combineKeys(
        leftKeys: Map<TagSource, SyncState>,
        rightKeys: Map<Source, SyncState>,
    ): Pair<Set<TagSource>, Set<Source>> {
        // Empty maps give empty sets, and any state other than Completed is left out.
        val leftComplete = leftKeys.filterValues { it is SyncState.Completed }.keys
        val rightComplete = rightKeys.filterValues { it is SyncState.Completed }.keys
        return Pair(leftComplete, rightComplete)
    }
}
