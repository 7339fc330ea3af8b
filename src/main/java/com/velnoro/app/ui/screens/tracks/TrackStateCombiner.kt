/*
 * Captures the source and sync inputs once and returns a factory. Given a pending-sync state and a
 * source filter, that factory builds ContextPendingChanges from all seven values.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.sync.PendingSyncState
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.platform.sync.SyncState

internal object TrackStateCombiner {
    /**
     * Nothing is computed here; the returned lambda calls ContextPendingChanges.create on each
     * call, pairing the captured maps with that call's state and filter.
     */
    suspend operator fun invoke(
        sourceInfos: List<SourceInfo>,
        sourceInfoMap: Map<Source, SourceInfo>,
        syncStateOverrides: Map<Source, SyncState>,
        contextSyncStates: Map<TagSource, SyncState>,
        wipTagCounts: Map<String, Int>,
    ): (PendingSyncState, SourceFilter) -> ContextPendingChanges =
        { ps, sf ->
            ContextPendingChanges.create(sourceInfos, sourceInfoMap, syncStateOverrides, contextSyncStates, wipTagCounts, ps, sf)
        }
}
