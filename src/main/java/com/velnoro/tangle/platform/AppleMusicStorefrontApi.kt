package com.velnoro.tangle.platform

import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuth
import com.velnoro.p3.platform.oauth.ServiceApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Apple Music's API (GET /v1/me/storefront, ...), signed in through [auth]. */
class AppleMusicStorefrontApi(auth: AppleMusicAuth) : ServiceApi(auth, "https://api.music.apple.com") {
    /** The account's storefront (its country's store); [name] is null when the API gives none. */
    data class Storefront(val id: String, val name: String?)

    suspend fun fetchStorefront(): Storefront {
        val first = ((get("/v1/me/storefront") as JsonObject)["data"] as JsonArray).first() as JsonObject
        val name = ((first["attributes"] as? JsonObject)?.get("name") as? JsonPrimitive)?.content
        return Storefront((first["id"] as JsonPrimitive).content, name)
    }
}
