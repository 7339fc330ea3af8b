package com.velnoro.p3.domain.sync

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncState

/** What syncs now: the state of each source and of each list that syncs on its own. */
data class SyncActivity(
    val sourceStates: Map<Source, SyncState> = emptyMap(),
    val tagStates: Map<TagSource, SyncState> = emptyMap(),
) {
    /** The sources whose sync runs or waits in the queue. */
    val syncingSources: Set<Source>
        get() = sourceStates.filterValues { it.isSyncing() }.keys

    /** The lists whose own sync runs or waits in the queue. */
    val syncingTags: Set<TagSource>
        get() = tagStates.filterValues { it.isSyncing() }.keys

    private fun SyncState.isSyncing(): Boolean = this is SyncState.Completed || this is SyncState.QueuedState
}
