package com.velnoro.p3.platform.spotify.api

import com.velnoro.p3.platform.oauth.ServiceApi
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.platform.oauth.ServiceLibrary
import com.velnoro.p3.platform.oauth.ServiceLibraryReader
import com.velnoro.p3.platform.oauth.list
import com.velnoro.p3.platform.oauth.serviceLibrary
import com.velnoro.p3.platform.oauth.text
import com.velnoro.p3.platform.oauth.at
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Spotify's Web API (GET /v1/me, ...), signed in through [auth]. */
class SpotifyApi(auth: SpotifyAuth) : ServiceApi(auth, "https://api.spotify.com"), ServiceLibraryReader {
    /** The signed-in user; [display_name] is the name Spotify shows (its id when none is set). */
    data class SpotifyUser(val id: String, val display_name: String)

    suspend fun currentUser(): SpotifyUser {
        val me = get("/v1/me") as JsonObject
        val id = (me["id"] as? JsonPrimitive)?.content.orEmpty()
        return SpotifyUser(id, (me["display_name"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: id)
    }

    /** The account's playlists (GET /v1/me/playlists) with their tracks. */
    override suspend fun readLibrary(): ServiceLibrary = serviceLibrary(
        PlatformListKinds.SpotifyPlaylist,
        get("/v1/me/playlists").list("items").map { playlist ->
            val id = playlist.text("id").orEmpty()
            Triple(id, playlist.text("name").orEmpty(), get("/v1/playlists/$id/tracks").list("items").mapNotNull { it.at("track") }.map { track ->
                SourceLibraryWriter.Item(
                    idAtSource = track.text("id").orEmpty(),
                    title = track.text("name").orEmpty(),
                    artists = track.list("artists").mapNotNull { it.text("name") },
                    album = track.at("album").text("name"),
                    durationSeconds = track.text("duration_ms")?.toLongOrNull()?.let { (it / 1000).toInt() },
                )
            })
        },
    )
}
