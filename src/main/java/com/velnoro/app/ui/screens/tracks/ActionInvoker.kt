/*
 * Applies the given factory to a pending-sync state and a source filter, and returns its
 * ContextPendingChanges unchanged; invoke adds no logic.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.sync.PendingSyncState
import com.velnoro.p3.domain.sync.SourceFilter

class ActionInvoker {
    suspend operator fun invoke(
        changesFactory: (PendingSyncState, SourceFilter) -> ContextPendingChanges,
        pendingSync1: PendingSyncState,
        sourceFilter: SourceFilter
    ): ContextPendingChanges =
        changesFactory(pendingSync1, sourceFilter)
}
