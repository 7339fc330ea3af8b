package com.velnoro.p3.domain.sync

/**
 * The sources and lists whose pending changes are not counted yet (their sync has not reported
 * a count), by source key and tag key.
 */
data class PendingSyncState(
    val uncountedSourceKeys: Set<String> = emptySet(),
    val uncountedTagKeys: Set<String> = emptySet(),
)
