package com.velnoro.tangle.platform

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.merge.TrackFingerprints
import com.velnoro.p3.domain.merge.TrackSimilarityScorer
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.oauth.ServiceApi
import com.velnoro.p3.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.tidal.auth.TidalAuthenticator
import com.velnoro.p3.platform.youtube.api.YouTubeChannels
import java.net.URLEncoder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Looks for a library track on the music services: each service's match as it answers. */
interface SearchPlatform {
    fun search(track: Track2): Flow<SearchMatch>
}

/**
 * The track searches of the music services the user is signed in to, through their clients (a
 * service signed out of, or out of reach, finds nothing). Bandcamp and Apple Music have no client
 * here, so they find nothing and a Bandcamp match is not [enrich]ed.
 */
class PlatformSearchService(
    private val spotify: SpotifyApi,
    private val youtube: YouTubeChannels,
    private val tidal: TidalAuthenticator,
    private val discogs: DiscogsApi,
) : SearchPlatform {
    /** The services it searches. */
    val sourceTypes: List<SourceType> = listOf(SourceType.Spotify, SourceType.YouTube, SourceType.Tidal, SourceType.Discogs)

    /** What [type]'s search finds for [query], in the service's order. */
    suspend fun search(type: SourceType, query: String): List<SearchMatch> {
        val q = URLEncoder.encode(query.trim(), Charsets.UTF_8)
        if (q.isEmpty()) return emptyList()
        return when (type) {
            SourceType.Spotify -> spotify.answer("/v1/search?type=track&limit=20&q=$q")?.obj("tracks")?.array("items")?.mapNotNull(::spotifyMatch)
            SourceType.YouTube -> youtube.answer("/youtube/v3/search?part=snippet&type=video&maxResults=20&q=$q")?.array("items")?.mapNotNull(::youtubeMatch)
            SourceType.Tidal -> tidal.answer("/v2/searchResults/${q.replace("+", "%20")}/relationships/tracks?include=tracks")?.array("included")?.mapNotNull(::tidalMatch)
            SourceType.Discogs -> discogs.answer("/database/search?type=release&per_page=20&q=$q")?.array("results")?.mapNotNull(::discogsMatch)
            else -> null
        }.orEmpty()
    }

    /** The track [id] at [type]; null when the service doesn't have it. */
    suspend fun lookup(type: SourceType, id: String): SearchMatch? {
        val path = URLEncoder.encode(id, Charsets.UTF_8)
        return when (type) {
            SourceType.Spotify -> spotify.answer("/v1/tracks/$path")?.let(::spotifyMatch)
            SourceType.YouTube -> youtube.answer("/youtube/v3/videos?part=snippet&id=$path")?.array("items")?.firstOrNull()?.let(::youtubeMatch)
            SourceType.Tidal -> tidal.answer("/v2/tracks/$path")?.obj("data")?.let(::tidalMatch)
            SourceType.Discogs -> discogs.answer("/releases/$path")?.let(::discogsMatch)
            else -> null
        }
    }

    /** The best match of [track] on each service, as each answers; a service's best must be more alike than not. */
    override fun search(track: Track2): Flow<SearchMatch> = channelFlow {
        val wanted = TrackFingerprints.fingerprintOf(track)
        val query = (track.info.artists.take(1).map { it.name } + track.info.title).joinToString(" ")
        for (type in sourceTypes) {
            launch {
                search(type, query)
                    .map { it to TrackSimilarityScorer.score(wanted, fingerprintOf(it)).similarity() }
                    .filter { it.second > 0.5 }
                    .maxByOrNull { it.second }
                    ?.let { send(it.first) }
            }
        }
    }

    /** The match with what its Bandcamp page adds; no Bandcamp client is here, so the match as it is. */
    suspend fun enrich(match: SearchMatch.BandcampMatch): SearchMatch.BandcampMatch = match

    private fun fingerprintOf(match: SearchMatch) =
        TrackFingerprints.fingerprintOf(match.info?.title.orEmpty(), listOfNotNull(match.info?.artist), match.info?.durationSeconds)

    private suspend fun ServiceApi.answer(path: String): JsonElement? = runCatching { get(path) }.getOrNull()

    private fun spotifyMatch(item: JsonElement): SearchMatch? {
        val id = item.text("id") ?: return null
        val album = item.obj("album")
        return SearchMatch.SpotifyMatch(
            id,
            MatchInfo(
                item.text("name"),
                item.array("artists")?.mapNotNull { it.text("name") }?.joinToString(", "),
                album?.text("name"),
                item.text("duration_ms")?.toLongOrNull()?.let { (it / 1000).toInt() },
                album?.array("images")?.firstOrNull()?.text("url"),
            ),
        )
    }

    private fun youtubeMatch(item: JsonElement): SearchMatch? {
        val id = item.text("id") ?: item.obj("id")?.text("videoId") ?: return null
        val snippet = item.obj("snippet")
        val artwork = snippet?.obj("thumbnails")?.obj("high")?.text("url")
        return SearchMatch.YouTubeMatch(id, MatchInfo(snippet?.text("title"), snippet?.text("channelTitle"), artworkUrl = artwork))
    }

    private fun tidalMatch(item: JsonElement): SearchMatch? {
        val id = item.text("id") ?: return null
        val a = item.obj("attributes")
        val duration = a?.text("duration")?.let { Regex("PT(?:(\\d+)M)?(?:(\\d+)S)?").matchEntire(it) }
            ?.let { m -> (m.groupValues[1].toIntOrNull() ?: 0) * 60 + (m.groupValues[2].toIntOrNull() ?: 0) }
        return SearchMatch.TidalMatch(id, MatchInfo(a?.text("title"), a?.text("artistName"), a?.text("albumTitle"), duration, a?.text("imageUrl")))
    }

    /** A Discogs release; its search titles are "Artist - Title". */
    private fun discogsMatch(item: JsonElement): SearchMatch? {
        val uri = item.text("uri") ?: return null
        val title = item.text("title").orEmpty()
        val artist = item.array("artists")?.firstOrNull()?.text("name")
        val info = if (artist != null) {
            MatchInfo(title, artist, artworkUrl = item.array("images")?.firstOrNull()?.text("uri"))
        } else {
            MatchInfo(title.substringAfter(" - "), title.substringBefore(" - ", "").ifBlank { null }, artworkUrl = item.text("cover_image"))
        }
        return SearchMatch.DiscogsMatch(if (uri.startsWith("http")) uri else "https://www.discogs.com$uri", info)
    }
}

private fun JsonElement.obj(key: String): JsonObject? = (this as? JsonObject)?.get(key) as? JsonObject

private fun JsonElement.array(key: String): JsonArray? = (this as? JsonObject)?.get(key) as? JsonArray

private fun JsonElement.text(key: String): String? =
    ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it.isString || it.content != "null" }?.content?.takeIf { it.isNotBlank() }
