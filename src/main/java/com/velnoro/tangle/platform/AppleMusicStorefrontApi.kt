package com.velnoro.tangle.platform

import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuth
import com.velnoro.p3.platform.oauth.ServiceApi
import kotlinx.serialization.json.JsonArray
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

/** Apple Music's API (GET /v1/me/storefront, ...), signed in through [auth]. */
class AppleMusicStorefrontApi(auth: AppleMusicAuth) : ServiceApi(auth, "https://api.music.apple.com"), ServiceLibraryReader {
    /** The account's storefront (its country's store); [name] is null when the API gives none. */
    data class Storefront(val id: String, val name: String?)

    suspend fun fetchStorefront(): Storefront {
        val first = ((get("/v1/me/storefront") as JsonObject)["data"] as JsonArray).first() as JsonObject
        val name = ((first["attributes"] as? JsonObject)?.get("name") as? JsonPrimitive)?.content
        return Storefront((first["id"] as JsonPrimitive).content, name)
    }

    /** The account's library playlists (GET /v1/me/library/playlists) with their tracks. */
    override suspend fun readLibrary(): ServiceLibrary = serviceLibrary(
        PlatformListKinds.AppleMusicPlaylist,
        get("/v1/me/library/playlists").list("data").map { playlist ->
            val id = playlist.text("id").orEmpty()
            Triple(id, playlist.at("attributes").text("name").orEmpty(), get("/v1/me/library/playlists/$id/tracks").list("data").map { track ->
                val attributes = track.at("attributes")
                SourceLibraryWriter.Item(
                    idAtSource = track.text("id").orEmpty(),
                    title = attributes.text("name").orEmpty(),
                    artists = listOfNotNull(attributes.text("artistName")),
                    album = attributes.text("albumName"),
                    durationSeconds = attributes.text("durationInMillis")?.toLongOrNull()?.let { (it / 1000).toInt() },
                )
            })
        },
    )
}
