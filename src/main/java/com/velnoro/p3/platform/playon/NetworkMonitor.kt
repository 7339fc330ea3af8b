package com.velnoro.p3.platform.playon

import com.velnoro.p3.api.playon.PlayOnTrack
import com.velnoro.p3.api.playon.PlayOnTrackSource
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2

/**
 * How a track travels between devices: it goes as the places it is at (each kind of source and the
 * track's id there, a file's path under its folder), and another device plays the first of them
 * that its own library holds.
 */
class NetworkMonitor(private val sources: SourceRepository, private val tracks: TagRepository) {
    fun toPlayOnTrack(track: Track2): PlayOnTrack = PlayOnTrack(
        track.info.title,
        track.info.artists.joinToString(", ") { it.name },
        track.sources.map { PlayOnTrackSource(it.source.type.name, it.idAtSource) },
    )

    /** The library's track at one of [track]'s places, or null when it holds none of them. */
    suspend fun toLocalTrackId(track: PlayOnTrack): Long? = track.sources.firstNotNullOfOrNull { place ->
        val type = SourceType.entries.firstOrNull { it.name == place.type } ?: return@firstNotNullOfOrNull null
        sources.getByType(type).firstNotNullOfOrNull { tracks.findTrackIdBySource(it.source, place.idAtSource) }
    }
}
