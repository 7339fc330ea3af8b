package com.velnoro.p3.platform.search

import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.p3.platform.search.permalink.ResolvedPermalink
import com.velnoro.tangle.platform.MatchInfo
import com.velnoro.tangle.platform.SearchMatch

/**
 * One track that a search found: what is known of it ([metadata]), its match on each service that
 * has it, and how well it answers the search ([score], 0 to 1). [id] is the library track that
 * already holds it (as text), when one does.
 */
data class SearchResult(
    val id: String?,
    val metadata: TrackMetadata,
    val matches: Map<SourceType, SearchMatch>,
    val score: Double,
)

/**
 * A search on the services: for [metadata] when known, else for the text [query], on [types].
 * [resolved] is the track a link in the query stands for.
 */
data class SearchRequest(
    val metadata: TrackMetadata,
    val query: String,
    val types: Set<SourceType>,
    val resolved: ResolvedPermalink? = null,
)

/** Why a match could not be added to a library track. */
sealed interface AddFailure {
    /** The library track [trackId] already holds the match. */
    data class AlreadyOnTrack(val trackId: Long) : AddFailure

    data object CouldNotAdd : AddFailure
}

/** The match a found track stands for on its service; null for a service with no matches here. */
fun FoundPlatformTrack.toSearchMatch(): SearchMatch? {
    val info = MatchInfo(title, artist, album, durationSeconds, coverUrl)
    val url = metadata.firstOrNull { it.key == "url" }?.value
    return when (sourceType) {
        SourceType.Spotify -> SearchMatch.SpotifyMatch(idAtSource, info)
        SourceType.Tidal -> SearchMatch.TidalMatch(idAtSource, info)
        SourceType.YouTube -> SearchMatch.YouTubeMatch(idAtSource, info)
        SourceType.Discogs -> SearchMatch.DiscogsMatch(url ?: idAtSource, info)
        SourceType.Bandcamp -> SearchMatch.BandcampMatch(url ?: idAtSource, info = info)
        SourceType.Soundcloud -> SearchMatch.SoundcloudMatch(idAtSource.toLongOrNull() ?: 0L, url.orEmpty(), info)
        else -> null
    }
}

/** A match as a found track of its service, held by the library track [libraryTrackId] when one holds it. */
fun SearchMatch.toFoundTrack(libraryTrackId: Long?): FoundPlatformTrack = FoundPlatformTrack(
    sourceType = sourceType,
    idAtSource = SearchMatchFormat.idOf(this),
    title = info?.title,
    artist = info?.artist,
    album = info?.album,
    durationSeconds = info?.durationSeconds,
    coverUrl = SearchMatchFormat.imageUrlOf(this),
    libraryTrackId = libraryTrackId,
    metadata = listOfNotNull(SearchMatchFormat.urlOf(this)?.let { Metadata("url", it) }),
)

/** What a match shows: its cover, its id and its page at its service. */
object SearchMatchFormat {
    fun imageUrlOf(match: SearchMatch): String? =
        match.info?.artworkUrl ?: (match as? SearchMatch.BandcampMatch)?.details?.artworkUrl

    /** The match's id at its service, as its library source track keeps it. */
    fun idOf(match: SearchMatch): String = when (match) {
        is SearchMatch.SpotifyMatch -> match.id
        is SearchMatch.TidalMatch -> match.id
        is SearchMatch.YouTubeMatch -> match.videoId.orEmpty()
        is SearchMatch.AppleMusicMatch -> match.result.trackId?.toString() ?: match.result.trackViewUrl.orEmpty()
        is SearchMatch.SoundcloudMatch -> match.id.toString()
        is SearchMatch.BandcampMatch -> match.url
        is SearchMatch.DiscogsMatch -> match.url
        is SearchMatch.OpenSubsonicMatch -> match.id
    }

    /** The match's page at its service; null for a music server's song. */
    fun urlOf(match: SearchMatch): String? = when (match) {
        is SearchMatch.SpotifyMatch -> "https://open.spotify.com/track/${match.id}"
        is SearchMatch.TidalMatch -> "https://tidal.com/browse/track/${match.id}"
        is SearchMatch.YouTubeMatch -> match.videoId?.let { "https://music.youtube.com/watch?v=$it" }
        is SearchMatch.AppleMusicMatch -> match.result.trackViewUrl
        is SearchMatch.SoundcloudMatch -> match.url
        is SearchMatch.BandcampMatch -> match.url
        is SearchMatch.DiscogsMatch -> match.url
        is SearchMatch.OpenSubsonicMatch -> null
    }
}
