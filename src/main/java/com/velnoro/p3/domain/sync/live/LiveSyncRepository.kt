package com.velnoro.p3.domain.sync.live

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.hasFileFormat
import kotlinx.coroutines.flow.Flow

/**
 * Live sync: sources whose changes are picked up as they happen rather than on the next sync.
 * The stored settings of live sync: whether it is on, and which file sources (by id) take part.
 */
interface LiveSyncRepository {
    fun isEnabledFlow(): Flow<Boolean>

    fun instanceIdsFlow(): Flow<Set<Long>>

    fun setEnabled(id: Long, enabled: Boolean)
}

/** Switches live sync of one file source on or off. */
interface LiveSyncController {
    fun setFileEnabled(file: Source.File, enabled: Boolean)
}

object LiveSyncChecker {
    /** Folders of plain audio files; the files a Rekordbox or iTunes library manages change through that program. */
    fun isLiveCapable(file: Source.File): Boolean = file.type.hasFileFormat()
}
