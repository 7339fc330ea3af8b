package com.velnoro.p3.platform.soundcloud

import com.velnoro.p3.platform.oauth.ServiceApi
import com.velnoro.p3.platform.soundcloud.auth.SoundcloudAuthManager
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

/** SoundCloud's API (GET /me, ...), signed in through [auth]. */
class SoundcloudApi(auth: SoundcloudAuthManager) : ServiceApi(auth, "https://api.soundcloud.com"), ServiceLibraryReader {
    /** The signed-in user's name on SoundCloud. */
    suspend fun currentUsername(): String {
        val me = get("/me") as JsonObject
        return listOf("username", "permalink", "id").firstNotNullOf { (me[it] as? JsonPrimitive)?.content }
    }

    /** The account's playlists (GET /me/playlists), which carry their tracks. */
    override suspend fun readLibrary(): ServiceLibrary = serviceLibrary(
        PlatformListKinds.SoundCloudPlaylist,
        get("/me/playlists").list().map { playlist ->
            Triple(playlist.text("id").orEmpty(), playlist.text("title").orEmpty(), playlist.list("tracks").map { track ->
                SourceLibraryWriter.Item(
                    idAtSource = track.text("id").orEmpty(),
                    title = track.text("title").orEmpty(),
                    artists = listOfNotNull(track.at("user").text("username")),
                    durationSeconds = track.text("duration")?.toLongOrNull()?.let { (it / 1000).toInt() },
                )
            })
        },
    )
}
