/*
 * Rebuilds a track's info from the source copies its link names, taking each field from the first
 * copy, in link order, that has a non-null or non-blank value. TrackInfoMerger supplies the base
 * result, whose info fields are then overwritten, and genres are always cleared.
 */
package com.velnoro.playback.ui.screens.tracks.table

import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.SourceTrack
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackLink
import com.velnoro.p3.domain.merge.TrackInfoMerger

/** The track's info as one of its combined copies gives it. */
object TrackMetadataMerger {
    fun mergeTrackInfo(track: Track2, link: TrackLink): Track2 {
        val merged = TrackInfoMerger.merge(track, link)
        // Link sources with no source track on this track that has the same source and idAtSource
        // are dropped, so field lookups follow link order; for example, link [A, B] where only B
        // exists on the track yields [B].
        val linkedTracks = link.sources.mapNotNull { linkedTrack ->
            track.sourceTracks.firstOrNull {
                it.source == linkedTrack.source && it.idAtSource == linkedTrack.idAtSource
            }
        }
        // Blank titles are skipped, and when no copy has one the title becomes an empty string
        // rather than null.
        val mergedTitle = linkedTracks
            .firstNotNullOfOrNull { it.title?.takeIf(String::isNotBlank) }
            .orEmpty()
        val mergedArtists = firstNonEmptyArtists(linkedTracks)
        val mergedBpm = linkedTracks.firstNotNullOfOrNull { it.bpm }
        val mergedKey = linkedTracks.firstNotNullOfOrNull { it.key?.takeIf(String::isNotBlank) }
        val mergedReleaseDate = linkedTracks.firstNotNullOfOrNull { it.releaseDate }
        val mergedLabel = linkedTracks.firstNotNullOfOrNull { it.label?.takeIf(String::isNotBlank) }
        val mergedDuration = linkedTracks.firstNotNullOfOrNull { it.durationSeconds }
        val mergedRating = linkedTracks.firstNotNullOfOrNull { it.starRating }
        val mergedComments = linkedTracks.firstNotNullOfOrNull { it.comments?.takeIf(String::isNotBlank) }
        val mergedColorId = linkedTracks.firstNotNullOfOrNull { it.colorId }
        // The base merge's color is kept only when its id equals the first linked colorId; a
        // missing or different id gives null.
        val mergedColor = mergedColorId?.let { colorId ->
            merged.info.color?.takeIf { it.id == colorId }
        }

        return merged.copy(
            info = merged.info.copy(
                title = mergedTitle,
                artists = mergedArtists,
                bpm = mergedBpm,
                key = mergedKey,
                genres = emptyList(),
                releaseDate = mergedReleaseDate,
                label = mergedLabel,
                durationSeconds = mergedDuration,
                starRating = mergedRating,
                comments = mergedComments,
                color = mergedColor,
            ),
        )
    }
}

/**
 * Walks the copies lazily and returns the first non-empty artist list, or an empty list when every
 * copy has none.
 */
private fun firstNonEmptyArtists(sourceTracks: List<SourceTrack>): List<Artist> {
    return sourceTracks.asSequence().map { sourceTrack -> sourceTrack.artists }
        .firstOrNull { artists ->
            artists.isNotEmpty()
        }
        .orEmpty()
}

private val metadataKeys = setOf(
    "title",
    "artist",
    "bpm",
    "key",
    "duration",
    "album",
    "releaseDate",
    "genres",
    "label",
    "starRating",
    "color",
    "comments",
    "addedAt",
    "tags",
    "playlists",
    "sourceType",
    "linkedTagSources",
)
