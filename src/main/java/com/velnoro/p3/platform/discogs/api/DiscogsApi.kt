package com.velnoro.p3.platform.discogs.api

import com.velnoro.p3.platform.oauth.ServiceApi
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

/** The Discogs API (GET /oauth/identity, ...), signed in through [auth]. */
class DiscogsApi(auth: DiscogsClientProvider) : ServiceApi(auth, "https://api.discogs.com"), ServiceLibraryReader {
    data class Identity(val id: Long, val username: String)

    suspend fun fetchIdentity(): Identity {
        val body = get("/oauth/identity") as JsonObject
        return Identity(
            (body["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0,
            (body["username"] as? JsonPrimitive)?.content.orEmpty(),
        )
    }

    /** The account's collection folders with their releases (one item each). */
    override suspend fun readLibrary(): ServiceLibrary {
        val user = fetchIdentity().username
        return serviceLibrary(
            PlatformListKinds.DiscogsCollection,
            get("/users/$user/collection/folders").list("folders").map { folder ->
                val id = folder.text("id").orEmpty()
                Triple(id, folder.text("name").orEmpty(), get("/users/$user/collection/folders/$id/releases").list("releases").map { release ->
                    val info = release.at("basic_information")
                    SourceLibraryWriter.Item(
                        idAtSource = release.text("id").orEmpty(),
                        title = info.text("title").orEmpty(),
                        artists = info.list("artists").mapNotNull { it.text("name") },
                    )
                })
            },
        )
    }
}

typealias DiscogsClientProvider = com.velnoro.p3.platform.discogs.auth.DiscogsClientProvider
