/*
 * Turns capture search candidates into platform matches, then turns those matches into track
 * sources, placeholder tracks and cover URLs. A candidate goes through toSearchMatch, and the
 * resulting match goes through toTrackSource or withVideoFallback. trackOf builds a bare track,
 * and withArtwork later adds a cover to it. MatchArtworks exposes these internal helpers one to
 * one to other packages. No state is shared, so the calls can be made in any order.
 */
package com.velnoro.p3.ui.components.matching

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.domain.core.Artist
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackInfo
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.tangle.platform.AppleMusicSong
import com.velnoro.tangle.platform.MatchInfo
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.SearchMatchFormat
import com.velnoro.p3.platform.spotify.models.SpotifyValidator

/** The match a capture's candidate stands for; null for a platform with no matches. */
internal fun CapturePlatformSearchCandidate.toSearchMatch(): SearchMatch? {
    // Artists are joined with ", ", so ["A", "B"] gives "A, B"; an empty list joins to "", which
    // ifBlank turns into null.
    val info = MatchInfo(title, artists.joinToString(", ").ifBlank { null }, artworkUrl = artworkUrl)
    // The platform name is trimmed and compared ignoring case, so " spotify " picks Spotify; names
    // matching no SourceType give null.
    return when (SourceType.all().firstOrNull { it.name.equals(platform.trim(), ignoreCase = true) }) {
        SourceType.Spotify -> SearchMatch.SpotifyMatch(idAtSource, info)
        SourceType.Tidal -> SearchMatch.TidalMatch(idAtSource, info)
        SourceType.YouTube -> SearchMatch.YouTubeMatch(idAtSource, info)
        // A non-numeric id gives a null track id, and the url is kept as given.
        SourceType.AppleMusic -> SearchMatch.AppleMusicMatch(AppleMusicSong(idAtSource.toLongOrNull(), url), info)
        // An unparseable id becomes 0L, and a missing url becomes "".
        SourceType.Soundcloud -> SearchMatch.SoundcloudMatch(idAtSource.toLongOrNull() ?: 0L, url.orEmpty(), info)
        // The url is preferred, and the platform id is used only when there is no url.
        SourceType.Bandcamp -> SearchMatch.BandcampMatch(url ?: idAtSource, info = info)
        SourceType.Discogs -> SearchMatch.DiscogsMatch(url ?: idAtSource, info)
        else -> null
    }
}

/** The matches' sources, covers and preview tracks, for the callers outside this folder. */
object MatchArtworks {
    fun matchOf(candidate: CapturePlatformSearchCandidate): SearchMatch? = candidate.toSearchMatch()

    fun trackSourceOf(match: SearchMatch): TrackSource? = match.toTrackSource()

    fun enrichedSourceOf(match: SearchMatch, base: SearchMatch): TrackSource? = match.withVideoFallback(base)

    fun artworkUrl(match: SearchMatch): String? = match.artworkOf()

    fun applyMatch(track: Track2, match: SearchMatch): Track2 = track.withArtwork(match)

    fun displayKey(title: String, artists: List<String>, thumbnailUrl: String?): Track2 = trackOf(title, artists, thumbnailUrl)
}

/**
 * Returns null in three cases: Spotify ids the validator rejects, YouTube matches without a
 * videoId, and Apple matches with neither a usable id nor a url.
 */
internal fun SearchMatch.toTrackSource(): TrackSource? =
    when (this) {
        is SearchMatch.SpotifyMatch ->
            if (SpotifyValidator.isInvalidId(id)) null else TrackSource(Source.Spotify(-1L), id)
        is SearchMatch.SoundcloudMatch ->
            TrackSource(
                Source.Soundcloud(-1L),
                idAtSource = "$id",
                metadatas = listOf(Metadata("url", url)),
            )
        is SearchMatch.BandcampMatch -> {
            // A streaming URL that is blank after trimming is dropped rather than stored.
            val streamingUrl = details?.streamingUrl?.trim()?.takeIf { it.isNotEmpty() }
            // idAtSource keeps the raw url even when bandcampUrl rejects it; only the "url"
            // metadata depends on the http(s) check.
            TrackSource(
                Source.Bandcamp(-1L),
                idAtSource = url,
                metadatas =
                    listOfNotNull(
                        bandcampUrl()?.let { Metadata("url", it) },
                        streamingUrl?.let { Metadata("streaming_url", it) },
                    ),
            )
        }
        is SearchMatch.YouTubeMatch ->
            videoId?.let {
                TrackSource(Source.YouTube(-1L), idAtSource = it)
            }
        is SearchMatch.AppleMusicMatch -> {
            // The digit check rejects a negative id such as -5 because of its '-', so that match
            // falls back to the view URL.
            val appleId = result.trackId?.toString()?.takeIf { it.all(Char::isDigit) }
            val idAtSource = appleId ?: result.trackViewUrl?.trim()?.takeIf { it.isNotEmpty() }
            idAtSource?.let {
                TrackSource(
                    Source.AppleMusic(-1L),
                    idAtSource = it,
                    metadatas = listOfNotNull(
                        result.trackViewUrl?.trim()?.takeIf { url -> url.isNotEmpty() }?.let { url ->
                            Metadata("url", url)
                        }
                    ),
                )
            }
        }
        is SearchMatch.TidalMatch ->
            TrackSource(Source.Tidal(-1L), idAtSource = id)
        is SearchMatch.DiscogsMatch ->
            TrackSource(Source.Discogs(-1L), idAtSource = url, metadatas = listOf(Metadata("url", url)))
        is SearchMatch.OpenSubsonicMatch ->
            TrackSource(source, id)
    }

// Source of this match, with the id replaced by the other match's id when it has one.
internal fun SearchMatch.withVideoFallback(videoMatch: SearchMatch): TrackSource? {
    // Without a source of its own this returns null, whatever videoMatch holds.
    val base = toTrackSource() ?: return null
    // When videoMatch yields no source, base is returned unchanged.
    val videoId = videoMatch.toTrackSource()?.idAtSource
    return if (videoId != null) base.copy(idAtSource = videoId) else base
}

internal fun SearchMatch.BandcampMatch.bandcampUrl(): String? {
    val url = this.url.trim()
    return if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
        url
    } else {
        null
    }
}

/**
 * A blank or null title becomes "Untitled", and an empty artist list becomes a single Artist("").
 */
internal fun trackOf(title: String?, artists: List<String>, coverArtPath: String?): Track2 {
    val info =
        TrackInfo(
            title.orEmpty().ifBlank { "Untitled" },
            artists.map { Artist(it) }.ifEmpty { listOf(Artist("")) },
            null,
            null,
            emptyList(),
            null,
            null,
            null,
            null,
            null,
        )
    // A cover path that is blank after trimming leaves the track without an image.
    val image = coverArtPath?.trim()?.takeIf { it.isNotEmpty() }?.let { ImageItem.RemoteUrlItem(it) }
    return Track2(-1L, emptyList(), info, emptyList(), tags = emptyList(), image = image)
}

internal fun SearchMatch.artworkOf(): String? = SearchMatchFormat.imageUrlOf(this)

internal fun Track2.withArtwork(match: SearchMatch): Track2 {
    // An existing image always wins, and the same instance is returned; match artwork only fills a
    // missing cover.
    if (image != null) {
        return this
    }
    val url = match.artworkOf() ?: return this
    return copy(image = ImageItem.RemoteUrlItem(url))
}
