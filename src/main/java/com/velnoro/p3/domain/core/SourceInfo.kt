package com.velnoro.p3.domain.core

import kotlin.time.Instant

/** A source with its connection state and the work waiting for it. */
data class SourceInfo(
    val source: Source,
    val status: SourceStatus = SourceStatus.Active,
    /** Changes made in the app that the next sync writes to the source. */
    val pendingChanges: Int = 0,
    val lastSuccessfulSyncAt: Instant? = null,
    val importStats: ImportStats? = null,
) {
    /** The id the source's playlist folders are stored under (SourceRepository.observeFolders). */
    val mediaSystemFolderId: Long? get() = source.id
}

enum class SourceStatus {
    Active,

    /** The source's sign-in has lapsed; it needs to be connected again. */
    Unauthorised,

    /** The user turned the source off; its data stays but it is not synced. */
    Disabled,
}

/** What the last import of a source brought in. */
data class ImportStats(val playlists: Int = 0, val tracks: Int = 0) {
    fun playlistCount(): Int = playlists

    fun trackCount(): Int = tracks
}

/** A source's list whose id at the source changed, for example after a sync recreated it. */
data class SourceIdChange(val sourceId: Long, val oldIdAtSource: String, val newIdAtSource: String)

/** A moment of a sync with the time zone it is shown in. */
data class SyncInstant(val time: Instant, val zone: kotlinx.datetime.TimeZone)

object SourceInfoMapper {
    fun toSources(infos: List<SourceInfo>): List<Source> = infos.map { it.source }

    fun mapAll(infos: List<SourceInfo>): List<Source> = toSources(infos)
}
