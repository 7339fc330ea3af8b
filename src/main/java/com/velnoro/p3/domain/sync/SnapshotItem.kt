package com.velnoro.p3.domain.sync

import com.velnoro.p3.domain.core.PositionEntry
import kotlin.time.Instant

/** One entry of a playlist as a source holds it: the library's PositionEntry, under the name the sync callers give it. */
typealias SnapshotItem = PositionEntry

/** The track's id at the source. */
val SnapshotItem.idAtSource: String get() = trackIdAtSource

/** True once the track is at the source (a list's track that the source doesn't hold yet has no id there). */
val SnapshotItem.hasPlatformId: Boolean get() = trackIdAtSource.isNotEmpty()

/** An entry in the order the sync callers give its parts. */
fun SnapshotItem(
    idAtSource: String,
    position: Int,
    addedAt: Instant?,
    playlistItemIdAtSource: String?,
    trackId: Long,
    sourceTrackId: Long?,
): SnapshotItem = PositionEntry(trackId, idAtSource, position, addedAt, playlistItemIdAtSource, sourceTrackId)
