/*
 * The music services' playlists in the stand-in server (see ServiceApiEndpoints): the lists of the
 * account that a request's token signs in as, each in its service's own shape, with the tracks
 * given to ServiceAccounts.addTrack:
 *
 *   spotify     GET /v1/me/playlists, /v1/playlists/<id>/tracks
 *   youtube     GET /youtube/v3/playlists?mine=true, /youtube/v3/playlistItems?playlistId=<id>
 *   soundcloud  GET /me/playlists (with their tracks)
 *   discogs     GET /users/<name>/collection/folders, /users/<name>/collection/folders/<id>/releases
 *   tidal       GET /v2/playlists, /v2/playlists/<id>/relationships/items (the tracks under "included")
 *   applemusic  GET /v1/me/library/playlists, /v1/me/library/playlists/<id>/tracks
 *   bandcamp    GET /api/fancollection/1/collection_items, /api/fancollection/1/wishlist_items (the
 *               playlists "purchases" and "wishlist")
 */
package com.velnoro.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A playlist of an account at a service, holding the service's tracks [trackIds] in order. */
data class ServicePlaylist(val id: String, val name: String, val trackIds: List<String>)

internal fun playlistAnswer(service: String, path: String, query: Map<String, String>, playlists: List<ServicePlaylist>, tracks: List<ServiceTrack>): JsonElement? {
    fun tracksOf(id: String?) = playlists.firstOrNull { it.id == id }?.trackIds.orEmpty().mapNotNull { t -> tracks.firstOrNull { it.id == t } }
    fun item(vararg fields: Pair<String, JsonElement>) = JsonObject(mapOf(*fields))
    fun text(value: String?) = JsonPrimitive(value)
    val segments = path.trim('/').split('/')
    return when (service) {
        "spotify" -> when {
            path == "/v1/me/playlists" -> item("items" to JsonArray(playlists.map { item("id" to text(it.id), "name" to text(it.name)) }))
            segments.size == 4 && segments[1] == "playlists" && segments[3] == "tracks" ->
                item("items" to JsonArray(tracksOf(segments[2]).map { item("track" to spotifyTrack(it)) }))
            else -> null
        }
        "youtube" -> when (path) {
            "/youtube/v3/playlists" -> item("items" to JsonArray(playlists.map { item("id" to text(it.id), "snippet" to item("title" to text(it.name))) }))
            "/youtube/v3/playlistItems" -> item("items" to JsonArray(tracksOf(query["playlistId"]).map {
                item("snippet" to item("title" to text(it.title), "videoOwnerChannelTitle" to text(it.artist), "resourceId" to item("videoId" to text(it.id))))
            }))
            else -> null
        }
        "soundcloud" -> if (path == "/me/playlists") {
            JsonArray(playlists.map { p ->
                item("id" to text(p.id), "title" to text(p.name), "tracks" to JsonArray(tracksOf(p.id).map {
                    item("id" to text(it.id), "title" to text(it.title), "user" to item("username" to text(it.artist)), "duration" to JsonPrimitive((it.durationSeconds ?: 0) * 1000L))
                }))
            })
        } else null
        "discogs" -> when {
            segments.size == 4 && segments[3] == "folders" -> item("folders" to JsonArray(playlists.map { item("id" to text(it.id), "name" to text(it.name)) }))
            segments.size == 6 && segments[5] == "releases" -> item("releases" to JsonArray(tracksOf(segments[4]).map {
                item("id" to text(it.id), "basic_information" to item("title" to text(it.title), "artists" to JsonArray(listOf(item("name" to text(it.artist))))))
            }))
            else -> null
        }
        "tidal" -> when {
            path == "/v2/playlists" -> item("data" to JsonArray(playlists.map { item("id" to text(it.id), "attributes" to item("name" to text(it.name))) }))
            segments.size == 5 && segments[1] == "playlists" && segments[4] == "items" ->
                item("data" to JsonArray(tracksOf(segments[2]).map { item("id" to text(it.id), "type" to text("tracks")) }), "included" to JsonArray(tracksOf(segments[2]).map(::tidalTrack)))
            else -> null
        }
        "applemusic" -> when {
            path == "/v1/me/library/playlists" -> item("data" to JsonArray(playlists.map { item("id" to text(it.id), "attributes" to item("name" to text(it.name))) }))
            segments.size == 6 && segments[5] == "tracks" -> item("data" to JsonArray(tracksOf(segments[4]).map {
                item("id" to text(it.id), "attributes" to item("name" to text(it.title), "artistName" to text(it.artist), "albumName" to text(it.album), "durationInMillis" to JsonPrimitive((it.durationSeconds ?: 0) * 1000L)))
            }))
            else -> null
        }
        "bandcamp" -> when (path) {
            "/api/fancollection/1/collection_items", "/api/fancollection/1/wishlist_items" ->
                item("items" to JsonArray(tracksOf(if ("wishlist" in path) "wishlist" else "purchases").map {
                    item("id" to text(it.id), "title" to text(it.title), "artist" to text(it.artist))
                }))
            else -> null
        }
        else -> null
    }
}
