package com.velnoro.p3.platform.soundcloud

import com.velnoro.p3.platform.oauth.ServiceApi
import com.velnoro.p3.platform.soundcloud.auth.SoundcloudAuthManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** SoundCloud's API (GET /me, ...), signed in through [auth]. */
class SoundcloudApi(auth: SoundcloudAuthManager) : ServiceApi(auth, "https://api.soundcloud.com") {
    /** The signed-in user's name on SoundCloud. */
    suspend fun currentUsername(): String {
        val me = get("/me") as JsonObject
        return listOf("username", "permalink", "id").firstNotNullOf { (me[it] as? JsonPrimitive)?.content }
    }
}
