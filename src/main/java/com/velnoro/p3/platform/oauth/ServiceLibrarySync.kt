package com.velnoro.p3.platform.oauth

import com.velnoro.p3.domain.core.PlatformListKind
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncProgress
import com.velnoro.p3.domain.sync.SyncResult
import com.velnoro.p3.domain.sync.SyncService
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** What a music service's account holds: the tracks of its playlists, and the playlists as lists. */
data class ServiceLibrary(val items: List<SourceLibraryWriter.Item>, val lists: List<SourceLibraryWriter.Listing>)

/** A music service's client that reads the signed-in account's playlists. */
interface ServiceLibraryReader {
    suspend fun readLibrary(): ServiceLibrary
}

/**
 * The sync of the music services' accounts: the service's client reads the account's playlists
 * with their tracks, which become the source's lists (a signed-out account fails the sync as
 * disconnected). The clients are looked up when a sync needs one, as their sign-ins start syncs.
 */
class ServiceLibrarySync(
    private val writer: SourceLibraryWriter,
    private val readers: Map<SourceType, Lazy<ServiceLibraryReader>>,
) : SyncService {
    override fun handles(source: Source): Boolean = source.type in readers

    override suspend fun sync(source: Source, progress: SyncProgress): SyncResult {
        progress.report("Reading ${source.displayName}", 0, null)
        val library = readers.getValue(source.type).value.readLibrary()
        return writer.write(source, library.items, library.lists, progress)
    }
}

/** The library of [playlists] (each its id, name and tracks), its lists of [kind]. */
internal fun serviceLibrary(kind: PlatformListKind, playlists: List<Triple<String, String, List<SourceLibraryWriter.Item>>>) = ServiceLibrary(
    items = playlists.flatMap { it.third }.distinctBy { it.idAtSource },
    lists = playlists.map { (id, name, items) -> SourceLibraryWriter.Listing(id, name, items.map { it.idAtSource }, kind) },
)

internal fun JsonElement?.at(key: String): JsonElement? = (this as? JsonObject)?.get(key)

internal fun JsonElement?.list(key: String? = null): List<JsonElement> = ((if (key == null) this else at(key)) as? JsonArray).orEmpty()

internal fun JsonElement?.text(key: String): String? = (at(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
