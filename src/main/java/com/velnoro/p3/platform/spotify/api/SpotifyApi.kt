package com.velnoro.p3.platform.spotify.api

import com.velnoro.p3.platform.oauth.ServiceApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Spotify's Web API (GET /v1/me, ...), signed in through [auth]. */
class SpotifyApi(auth: SpotifyAuth) : ServiceApi(auth, "https://api.spotify.com") {
    /** The signed-in user; [display_name] is the name Spotify shows (its id when none is set). */
    data class SpotifyUser(val id: String, val display_name: String)

    suspend fun currentUser(): SpotifyUser {
        val me = get("/v1/me") as JsonObject
        val id = (me["id"] as? JsonPrimitive)?.content.orEmpty()
        return SpotifyUser(id, (me["display_name"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: id)
    }
}
