package com.velnoro.p3.domain.sync

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.collection.CollectionSyncDebugStatus
import com.velnoro.p3.platform.sync.SyncState

/**
 * Reads the sync states for closing the app: a sync is pending while it waits in the queue (or,
 * for the cloud library, while changes wait to be uploaded), and active while it runs.
 */
object SyncStatusHelper {
    /** The text of the dialog that asks before closing with syncs pending. */
    data class CloseWarning(val title: String, val message: String)

    fun hasPending(states: Map<Source, SyncState>): Boolean = states.values.any { it is SyncState.QueuedState }

    fun hasPending(states: Map<Source, SyncState>, collection: CollectionSyncDebugStatus): Boolean =
        hasPending(states) || collection.hasBacklog

    fun hasActive(states: Map<Source, SyncState>): Boolean = states.values.any { it is SyncState.Completed }

    /** Names the sources whose sync waits or runs; null when none does. */
    fun backgroundSummary(states: Map<Source, SyncState>): String? {
        val names = states
            .filterValues { it is SyncState.QueuedState || it is SyncState.Completed }
            .keys
            .map { it.displayName }
            .distinct()
        return when (names.size) {
            0 -> null
            1 -> "${names[0]} is still syncing."
            2 -> "${names[0]} and ${names[1]} are still syncing."
            else -> "${names[0]} and ${names.size - 1} other sources are still syncing."
        }
    }

    /** Tells what the cloud library still has to do; null when it has nothing. */
    fun collectionSummary(status: CollectionSyncDebugStatus): String? = when {
        status.hasBacklog -> "Changes to your cloud library haven\u2019t been saved yet."
        status.phase.isActive -> "Your cloud library is still updating."
        else -> null
    }

    fun closeWarning(background: String?, collection: String?): CloseWarning = CloseWarning(
        title = "Sync in progress",
        message = (listOfNotNull(background, collection) + "Closing now stops it.").joinToString(" "),
    )
}
