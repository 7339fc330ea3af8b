package com.velnoro.p3.domain.sync.collection

/**
 * A pull of the cloud library into this device, while it runs and just after: the sources it
 * brings ([sourceTags], "source:<type>:<id>"), how many tracks, and whether it is this device's
 * first pull (the library here was empty).
 */
data class CollectionSnapshot(
    val sourceTags: List<String> = emptyList(),
    val trackCount: Int = 0,
    val isFirstDevicePull: Boolean = false,
    val isRestoringFromRemote: Boolean = false,
    private val complete: Boolean = false,
) {
    fun isComplete(): Boolean = complete

    /** A first pull that brings tracks: the library fills up from nothing, which the library view shows as a restore. */
    fun requiresExpensiveFirstDevicePull(): Boolean = isFirstDevicePull && trackCount > 0 && !complete
}
