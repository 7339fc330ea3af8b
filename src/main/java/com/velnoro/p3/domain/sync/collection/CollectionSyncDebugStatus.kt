package com.velnoro.p3.domain.sync.collection

/**
 * Where the cloud library's sync stands: its [phase], its progress ([syncState]), the last
 * [failure], and whether local changes wait to be uploaded ([hasBacklog]).
 */
data class CollectionSyncDebugStatus(
    val phase: Phase = Phase.Idle,
    val syncState: CollectionSyncState = CollectionSyncState.Idle,
    val failure: Failure? = null,
    val hasBacklog: Boolean = false,
    val savingArtwork: Boolean = false,
) {
    /** From 0 to 1; 0 while nothing runs. */
    val progress: Float get() = (syncState as? CollectionSyncState.InProgress)?.progress ?: 0f

    /** True once the last sync finished and nothing waits. */
    val isComplete: Boolean get() = phase == Phase.Idle && !hasBacklog && failure == null

    enum class Phase(val isActive: Boolean) {
        Idle(false),

        /** The first download of the cloud library onto this device. */
        FIRST_DEVICE_RESTORE(true),

        /** Uploading the changes made here, or pulling the ones made elsewhere. */
        ONE_OFF_CHANGE(true);

        companion object {
            val IDLE get() = Idle
        }
    }

    /** Why the last sync stopped; [isImport] when it failed while downloading the library. */
    data class Failure(val message: String, val retryable: Boolean = true, val isImport: Boolean = false) {
        fun isRetryable(): Boolean = retryable
    }
}
