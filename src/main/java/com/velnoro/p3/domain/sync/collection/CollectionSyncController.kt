package com.velnoro.p3.domain.sync.collection

import kotlinx.coroutines.flow.StateFlow

/** Runs the cloud library's sync and shows the pull that is under way. */
interface CollectionSyncController {
    /** The pull under way, or just finished; null when none. */
    fun snapshot(): StateFlow<CollectionSnapshot?>

    /** Syncs now and returns when done. */
    suspend fun runSync()
}
