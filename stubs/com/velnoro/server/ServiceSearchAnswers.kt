/*
 * Stand-in for the music services' track searches and track lookups (see ServiceApiEndpoints), in
 * each service's own answer shape, over the tracks given to ServiceAccounts.addTrack. A track is
 * found when each word of the query is in its title, artist or album.
 *
 *   spotify  GET /v1/search?q=&type=track           {"tracks": {"items": [track]}}
 *            GET /v1/tracks/{id}                    track {"id", "name", "artists": [{"name"}], "album": {"name", "images": [{"url"}]}, "duration_ms"}
 *   youtube  GET /youtube/v3/search?q=              {"items": [{"id": {"videoId"}, "snippet": {"title", "channelTitle", "thumbnails": {"high": {"url"}}}}]}
 *            GET /youtube/v3/videos?id=             {"items": [{"id", "snippet"}]}
 *   tidal    GET /v2/searchResults/{q}/relationships/tracks   {"included": [{"id", "type": "tracks", "attributes": {"title", "artistName", "albumTitle", "duration": "PT3M5S", "imageUrl"}}]}
 *            GET /v2/tracks/{id}                    {"data": that item}
 *   discogs  GET /database/search?q=&type=release   {"results": [{"id", "title": "Artist - Title", "uri": "/release/{id}", "cover_image"}]}
 *            GET /releases/{id}                     {"id", "title", "artists": [{"name"}], "uri", "images": [{"uri"}]}
 */
package com.velnoro.server

import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A track at a music service, as the user or a test gives it. */
data class ServiceTrack(
    val id: String,
    val title: String,
    val artist: String,
    val album: String? = null,
    val durationSeconds: Int? = null,
    val artworkUrl: String? = null,
)

internal fun searchAnswer(service: String, path: String, rawQuery: String, tracks: List<ServiceTrack>): JsonElement? {
    val params = rawQuery.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    fun find(query: String): List<ServiceTrack> {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        return tracks.filter { t -> words.all { w -> "${t.title} ${t.artist} ${t.album.orEmpty()}".lowercase().contains(w) } }
    }
    fun byId(prefix: String) = tracks.firstOrNull { it.id == path.removePrefix(prefix) }
    return when (service) {
        "spotify" -> when {
            path == "/v1/search" -> obj("tracks" to obj("items" to JsonArray(find(params["q"].orEmpty()).map(::spotifyTrack))))
            path.startsWith("/v1/tracks/") -> byId("/v1/tracks/")?.let(::spotifyTrack)
            else -> null
        }
        "youtube" -> when (path) {
            "/youtube/v3/search" -> obj("items" to JsonArray(find(params["q"].orEmpty()).map { youtubeVideo(it, obj("videoId" to str(it.id))) }))
            "/youtube/v3/videos" -> obj("items" to JsonArray(tracks.filter { it.id == params["id"] }.map { youtubeVideo(it, str(it.id)) }))
            else -> null
        }
        "tidal" -> when {
            path.startsWith("/v2/searchResults/") && path.endsWith("/relationships/tracks") -> {
                val query = URLDecoder.decode(path.removePrefix("/v2/searchResults/").removeSuffix("/relationships/tracks"), Charsets.UTF_8)
                obj("included" to JsonArray(find(query).map(::tidalTrack)))
            }
            path.startsWith("/v2/tracks/") -> byId("/v2/tracks/")?.let { obj("data" to tidalTrack(it)) }
            else -> null
        }
        "discogs" -> when {
            path == "/database/search" -> obj("results" to JsonArray(find(params["q"].orEmpty()).map { t ->
                obj("id" to JsonPrimitive(t.id.toLongOrNull() ?: 0), "title" to str("${t.artist} - ${t.title}"), "uri" to str("/release/${t.id}"), "cover_image" to str(t.artworkUrl))
            }))
            path.startsWith("/releases/") -> byId("/releases/")?.let { t ->
                obj(
                    "id" to JsonPrimitive(t.id.toLongOrNull() ?: 0), "title" to str(t.title), "uri" to str("/release/${t.id}"),
                    "artists" to JsonArray(listOf(obj("name" to str(t.artist)))), "images" to JsonArray(listOfNotNull(t.artworkUrl?.let { obj("uri" to str(it)) })),
                )
            }
            else -> null
        }
        else -> null
    }
}

internal fun spotifyTrack(t: ServiceTrack) = obj(
    "id" to str(t.id),
    "name" to str(t.title),
    "artists" to JsonArray(listOf(obj("name" to str(t.artist)))),
    "album" to obj("name" to str(t.album), "images" to JsonArray(listOfNotNull(t.artworkUrl?.let { obj("url" to str(it)) }))),
    "duration_ms" to JsonPrimitive((t.durationSeconds ?: 0) * 1000L),
)

private fun youtubeVideo(t: ServiceTrack, id: JsonElement) = obj(
    "id" to id,
    "snippet" to obj("title" to str(t.title), "channelTitle" to str(t.artist), "thumbnails" to obj("high" to obj("url" to str(t.artworkUrl)))),
)

internal fun tidalTrack(t: ServiceTrack) = obj(
    "id" to str(t.id),
    "type" to str("tracks"),
    "attributes" to obj(
        "title" to str(t.title), "artistName" to str(t.artist), "albumTitle" to str(t.album),
        "duration" to str(t.durationSeconds?.let { "PT${it / 60}M${it % 60}S" }), "imageUrl" to str(t.artworkUrl),
    ),
)

private fun obj(vararg fields: Pair<String, JsonElement>) = JsonObject(mapOf(*fields))

private fun str(value: String?): JsonElement = JsonPrimitive(value)
