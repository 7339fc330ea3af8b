package com.velnoro.p3.domain.sync

/**
 * The sources (and lists of sources) a view or a sync is narrowed to: all of them, the sources in
 * [sourceIds], and the lists in [syncEntries].
 */
data class SourceFilter(
    val includeAll: Boolean = false,
    val sourceIds: Set<Long> = emptySet(),
    val syncEntries: List<SyncEntry> = emptyList(),
) {
    /** One list of a source, by its name. */
    data class SyncEntry(val sourceId: Long, val name: String)

    /** Whether the source with [sourceId] is in the filter, whole or by one of its lists. */
    fun matches(sourceId: Long): Boolean =
        includeAll || sourceId in sourceIds || syncEntries.any { it.sourceId == sourceId }

    fun includes(sourceId: Long): Boolean = matches(sourceId)
}
