package com.velnoro.p3.platform.discogs.api

import com.velnoro.p3.platform.oauth.ServiceApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The Discogs API (GET /oauth/identity, ...), signed in through [auth]. */
class DiscogsApi(auth: DiscogsClientProvider) : ServiceApi(auth, "https://api.discogs.com") {
    data class Identity(val id: Long, val username: String)

    suspend fun fetchIdentity(): Identity {
        val body = get("/oauth/identity") as JsonObject
        return Identity(
            (body["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
            (body["username"] as? JsonPrimitive)?.content.orEmpty(),
        )
    }
}

typealias DiscogsClientProvider = com.velnoro.p3.platform.discogs.auth.DiscogsClientProvider
