package com.velnoro.p3.domain.sync.collection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

typealias CollectionSyncStore = CollectionSync

/** Syncs the library with the user's cloud library. */
interface CollectionSync {
    fun startSync()
    fun stop()
    fun resume()
    fun retry()

    /** Whether a library is there to sync. */
    suspend fun hasLibrary(): Boolean

    /** Starts a sync when one is due; true when it started. */
    suspend fun syncIfNeeded(): Boolean

    /** Where bringing the cloud library onto this device stands. */
    val status: Flow<CollectionRestoreStatus>
}

/** Reports the progress of the cloud library's sync. */
interface CollectionProgressSource {
    val syncDebugStatus: StateFlow<CollectionSyncDebugStatus>
    val debugStatus: StateFlow<CollectionSyncDebugStatus> get() = syncDebugStatus

    fun debugStatus(): StateFlow<CollectionSyncDebugStatus> = syncDebugStatus
}

/** How far the cloud library's sync has come, as the account footer shows it. */
sealed class CollectionSyncState {
    open val isActive: Boolean get() = true
    open val isIndeterminate: Boolean get() = false

    data object Idle : CollectionSyncState() {
        override val isActive: Boolean get() = false
    }

    data object Indeterminate : CollectionSyncState() {
        override val isIndeterminate: Boolean get() = true
    }

    /** [progress] runs from 0 to 1. */
    data class InProgress(val progress: Float) : CollectionSyncState() {
        val fraction: Float get() = progress
    }
}
