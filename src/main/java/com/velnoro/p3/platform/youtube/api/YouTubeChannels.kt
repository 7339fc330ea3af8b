package com.velnoro.p3.platform.youtube.api

import com.velnoro.p3.platform.oauth.ServiceApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The YouTube Data API's channels (GET /youtube/v3/channels), signed in through [auth]. */
class YouTubeChannels(auth: YouTubeAuth) : ServiceApi(auth, "https://www.googleapis.com") {
    data class Snippet(val title: String?)

    data class Channel(val id: String, val snippet: Snippet?)

    /** The signed-in user's own channel; null when the account has none. */
    suspend fun fetchChannel(): Channel? {
        val items = (get("/youtube/v3/channels?part=snippet&mine=true") as JsonObject)["items"] as? JsonArray
        val channel = items?.firstOrNull() as? JsonObject ?: return null
        val title = ((channel["snippet"] as? JsonObject)?.get("title") as? JsonPrimitive)?.content
        return Channel((channel["id"] as? JsonPrimitive)?.content.orEmpty(), Snippet(title))
    }
}

typealias YouTubeChannelsApi = YouTubeChannels
