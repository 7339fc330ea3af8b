package com.velnoro.p3.domain.sync.live

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.hasFileFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Live sync: sources whose changes are picked up as they happen rather than on the next sync.
 * The stored settings of live sync: whether it is on, and which file sources (by id) take part.
 */
interface LiveSyncRepository {
    fun isEnabledFlow(): Flow<Boolean>

    fun instanceIdsFlow(): Flow<Set<Long>>

    fun setEnabled(id: Long, enabled: Boolean)

    fun observeIsSyncEnabled(): Flow<Boolean> = isEnabledFlow()

    /** The kinds of source with a source in live sync, as the settings name them. */
    fun observeSourceTypes(): Flow<List<LiveSyncMappers.SourceConfig>> =
        observeEnabledSourceTypes().map { types -> types.map(LiveSyncMappers.SourceConfigById::sourceConfig) }

    fun observeEnabledSourceTypes(): Flow<Set<SourceType>>

    /** The kinds whose live sources have synced since they joined live sync. */
    fun observeSyncedSourceTypes(): Flow<Set<SourceType>>

    /** Lists whose live changes wait for a review, by list; a source that holds none gives none. */
    fun observePendingSyncEntries(): Flow<Map<String, LiveSyncEntry>> = flowOf(emptyMap())

    /** Switches live sync of every source of [type] on or off. */
    fun setSourceTypeEnabled(type: SourceType, enabled: Boolean)
}

/** Switches live sync of one file source on or off. */
interface LiveSyncController {
    fun setFileEnabled(file: Source.File, enabled: Boolean)
}

object LiveSyncChecker {
    /** Folders of plain audio files; the files a Rekordbox or iTunes library manages change through that program. */
    fun isLiveCapable(file: Source.File): Boolean = file.type.hasFileFormat()
}
