package com.velnoro.p3.platform.youtube.api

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

/** The YouTube Data API's channels (GET /youtube/v3/channels), signed in through [auth]. */
class YouTubeChannels(auth: YouTubeAuth) : ServiceApi(auth, "https://www.googleapis.com"), ServiceLibraryReader {
    data class Snippet(val title: String?)

    data class Channel(val id: String, val snippet: Snippet?)

    /** The signed-in user's own channel; null when the account has none. */
    suspend fun fetchChannel(): Channel? {
        val items = (get("/youtube/v3/channels?part=snippet&mine=true") as JsonObject)["items"] as? JsonArray
        val channel = items?.firstOrNull() as? JsonObject ?: return null
        val title = ((channel["snippet"] as? JsonObject)?.get("title") as? JsonPrimitive)?.content
        return Channel((channel["id"] as? JsonPrimitive)?.content.orEmpty(), Snippet(title))
    }

    /** The account's playlists (GET /youtube/v3/playlists?mine=true) with their videos. */
    override suspend fun readLibrary(): ServiceLibrary = serviceLibrary(
        PlatformListKinds.YouTubePlaylists,
        get("/youtube/v3/playlists?part=snippet&mine=true").list("items").map { playlist ->
            val id = playlist.text("id").orEmpty()
            Triple(id, playlist.at("snippet").text("title").orEmpty(), get("/youtube/v3/playlistItems?part=snippet&playlistId=$id").list("items").map { item ->
                val snippet = item.at("snippet")
                SourceLibraryWriter.Item(
                    idAtSource = snippet.at("resourceId").text("videoId").orEmpty(),
                    title = snippet.text("title").orEmpty(),
                    artists = listOfNotNull(snippet.text("videoOwnerChannelTitle")),
                )
            })
        },
    )
}

typealias YouTubeChannelsApi = YouTubeChannels
