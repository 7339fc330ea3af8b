package com.velnoro.p3.platform.tidal.auth

import com.velnoro.p3.platform.oauth.ServiceApi
import com.velnoro.p3.platform.oauth.ServiceAuth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The Tidal sign-in (a stand-in, see ServiceAuth). */
class TidalAuthRepository : ServiceAuth("tidal") {
    suspend fun disconnect() = signOut()

    suspend fun clear() = signOut()

    suspend fun reconnect() = connect()
}

/** Tidal's API for the signed-in user (GET /v2/users/me). */
class TidalAuthenticator(auth: TidalAuthRepository) : ServiceApi(auth, "https://openapi.tidal.com") {
    data class TidalUser(val id: String, val username: String?, val fullName: String?)

    suspend fun fetchUser(): TidalUser {
        val body = get("/v2/users/me") as JsonObject
        val data = body["data"] as? JsonObject ?: body
        val attributes = data["attributes"] as? JsonObject
        fun text(name: String) = (attributes?.get(name) as? JsonPrimitive)?.content
        return TidalUser((data["id"] as? JsonPrimitive)?.content.orEmpty(), text("username"), text("fullName"))
    }
}
