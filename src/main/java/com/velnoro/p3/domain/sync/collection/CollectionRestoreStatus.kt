package com.velnoro.p3.domain.sync.collection

/** Where bringing the cloud library onto this device stands. */
enum class CollectionRestorePhase {
    Idle,

    /** Fetching the library from the server. */
    Preparing,

    /** Writing it into the library here. */
    Restoring,
    Completed,
    Failed,
}

data class CollectionRestoreStatus(val phase: CollectionRestorePhase = CollectionRestorePhase.Idle)
