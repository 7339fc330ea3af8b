package com.velnoro.p3.platform.opensubsonic

import com.velnoro.p3.domain.core.PlatformListKinds.PlatformListKindDefaults
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.sync.SourceDisconnectedException
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncProgress
import com.velnoro.p3.domain.sync.SyncResult
import com.velnoro.p3.domain.sync.SyncService
import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The sync of a music server's account, over its Subsonic API: the account's playlists become the
 * source's lists, and an account that owns the library (ownsLibrary) brings the whole library's
 * songs too, a page at a time, as its collection list (the one the Music servers page counts). An
 * account signed out on this device, or one the server refuses, fails the sync as disconnected.
 */
class OpenSubsonicLibrarySync(
    private val client: OpenSubsonicClient,
    private val accounts: SignedInAccountsMonitor,
    private val writer: SourceLibraryWriter,
) : SyncService {
    override fun handles(source: Source): Boolean = source is Source.OpenSubsonic

    override suspend fun sync(source: Source, progress: SyncProgress): SyncResult {
        source as Source.OpenSubsonic
        val account = accounts.find(source.serverUrl, source.username)
            ?: throw SourceDisconnectedException("${source.username} is not signed in to ${source.serverUrl}")

        suspend fun call(method: String, params: Map<String, String> = emptyMap()): JsonObject =
            when (val answer = client.call(account.serverUrl, account.username, account.password, method, params)) {
                is OpenSubsonicClient.Answer.Ok -> answer.body
                is OpenSubsonicClient.Answer.Failed ->
                    if (answer.code == 40) throw SourceDisconnectedException(answer.message ?: "Wrong username or password")
                    else throw IOException("${account.serverUrl}: ${answer.message}")
                null -> throw IOException("${account.serverUrl} did not answer")
            }

        progress.report("Reading ${source.displayName}", 0, null)
        val items = LinkedHashMap<String, SourceLibraryWriter.Item>()
        if (account.ownsLibrary == true) {
            var offset = 0
            do {
                val page = call("search3", mapOf("query" to "", "songCount" to "$PAGE", "songOffset" to "$offset", "artistCount" to "0", "albumCount" to "0"))
                    .obj("searchResult3").array("song").map(::song)
                page.forEach { items[it.idAtSource] = it }
                offset += page.size
                progress.report("Reading ${source.displayName}", offset, null)
            } while (page.size == PAGE)
        }
        val owned = items.keys.toList()
        val lists = call("getPlaylists").obj("playlists").array("playlist").map { entry ->
            val id = entry.text("id").orEmpty()
            val songs = call("getPlaylist", mapOf("id" to id)).obj("playlist").array("entry").map(::song)
            songs.forEach { items.putIfAbsent(it.idAtSource, it) }
            SourceLibraryWriter.Listing(id, entry.text("name") ?: id, songs.map { it.idAtSource })
        }
        val collection = if (account.ownsLibrary == true) {
            listOf(SourceLibraryWriter.Listing(COLLECTION, "Collection", owned, PlatformListKindDefaults.collection(), TagType.Tag))
        } else {
            emptyList()
        }
        return writer.write(source, items.values.toList(), collection + lists, progress)
    }

    private fun song(json: JsonElement) = SourceLibraryWriter.Item(
        idAtSource = json.text("id").orEmpty(),
        title = json.text("title").orEmpty(),
        artists = listOfNotNull(json.text("artist")),
        album = json.text("album"),
        durationSeconds = json.text("duration")?.toIntOrNull(),
    )

    private fun JsonElement?.obj(key: String): JsonObject? = (this as? JsonObject)?.get(key) as? JsonObject

    private fun JsonElement?.array(key: String): List<JsonElement> = ((this as? JsonObject)?.get(key) as? JsonArray).orEmpty()

    private fun JsonElement?.text(key: String): String? = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.content

    private companion object {
        const val PAGE = 500
        const val COLLECTION = "opensubsonic-collection"
    }
}
