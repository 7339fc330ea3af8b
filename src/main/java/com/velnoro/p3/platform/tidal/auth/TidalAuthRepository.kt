package com.velnoro.p3.platform.tidal.auth

import com.velnoro.p3.platform.oauth.ServiceApi
import com.velnoro.p3.platform.oauth.ServiceAuth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.platform.oauth.ServiceLibrary
import com.velnoro.p3.platform.oauth.ServiceLibraryReader
import com.velnoro.p3.platform.oauth.list
import com.velnoro.p3.platform.oauth.serviceLibrary
import com.velnoro.p3.platform.oauth.text
import com.velnoro.p3.platform.oauth.at

/** The Tidal sign-in (a stand-in, see ServiceAuth). */
class TidalAuthRepository : ServiceAuth("tidal") {
    suspend fun disconnect() = signOut()

    suspend fun clear() = signOut()

    suspend fun reconnect() = connect()
}

/** Tidal's API for the signed-in user (GET /v2/users/me). */
class TidalAuthenticator(auth: TidalAuthRepository) : ServiceApi(auth, "https://openapi.tidal.com"), ServiceLibraryReader {
    data class TidalUser(val id: String, val username: String?, val fullName: String?)

    suspend fun fetchUser(): TidalUser {
        val body = get("/v2/users/me") as JsonObject
        val data = body["data"] as? JsonObject ?: body
        val attributes = data["attributes"] as? JsonObject
        fun text(name: String) = (attributes?.get(name) as? JsonPrimitive)?.content
        return TidalUser((data["id"] as? JsonPrimitive)?.content.orEmpty(), text("username"), text("fullName"))
    }

    /** The account's playlists (GET /v2/playlists) with their tracks. */
    override suspend fun readLibrary(): ServiceLibrary = serviceLibrary(
        PlatformListKinds.TidalPlaylist,
        get("/v2/playlists").list("data").map { playlist ->
            val id = playlist.text("id").orEmpty()
            Triple(id, playlist.at("attributes").text("name").orEmpty(), get("/v2/playlists/$id/relationships/items?include=items").list("included").map { track ->
                val attributes = track.at("attributes")
                SourceLibraryWriter.Item(
                    idAtSource = track.text("id").orEmpty(),
                    title = attributes.text("title").orEmpty(),
                    artists = listOfNotNull(attributes.text("artistName")),
                    album = attributes.text("albumTitle"),
                    durationSeconds = attributes.text("duration")?.let { runCatching { java.time.Duration.parse(it).seconds.toInt() }.getOrNull() },
                )
            })
        },
    )
}
