package com.velnoro.p3.platform.rekordbox

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncProgress
import com.velnoro.p3.domain.sync.SyncResult
import com.velnoro.p3.domain.sync.SyncService
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.ConnectionRepository
import com.velnoro.p3.domain.sync.connect.ConnectionSnapshot
import java.io.File
import java.io.FileNotFoundException
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

/**
 * Reads the Rekordbox library of the folder the settings name: its XML export (rekordbox.xml, File >
 * Export Collection in xml format), whose collection becomes the Collection list and whose
 * playlists, in their folders, become lists. Rekordbox's own database (master.db) is encrypted and
 * is not read here. Connecting a library other than the one the library holds asks the user first.
 */
class RekordboxLoader(
    private val preferences: PreferencesRepository,
    private val sources: SourceRepository,
    private val writer: SourceLibraryWriter,
    private val connections: ConnectionRepository,
) : SyncService {
    override fun handles(source: Source): Boolean = source is Source.Rekordbox

    override suspend fun sync(source: Source, progress: SyncProgress): SyncResult = withContext(Dispatchers.IO) {
        val (items, lists) = read(preferences.rekordboxLibraryPath)
        writer.write(source, items, lists, progress)
    }

    /**
     * Whether to go on connecting the library at [path]: straight on when the library holds no
     * Rekordbox data from another folder, else the user's choice; a replace clears the old data.
     */
    suspend fun confirmConnection(path: String): ConnectionChoice {
        val current = preferences.rekordboxLibraryPath
        val source = sources.get(SourceType.Rekordbox)?.source
        if (source == null || current.isBlank() || File(current).absoluteFile == File(path).absoluteFile) return ConnectionChoice.MERGE
        val held = writer.counts(source)
        if (held.first == 0) return ConnectionChoice.MERGE
        val incoming = runCatching { withContext(Dispatchers.IO) { read(path) } }.getOrNull()
        val choice = connections.ask(
            ConnectionSnapshot(
                source = SourceType.Rekordbox,
                currentAccount = current,
                incomingAccount = path,
                currentCount = held.first,
                incomingCount = held.second,
                currentTotal = incoming?.first?.size,
                incomingTotal = incoming?.second?.size,
            ),
        )
        if (choice == ConnectionChoice.REPLACE) writer.write(source, emptyList(), emptyList())
        return choice
    }

    suspend fun chooseConnection(path: String): ConnectionChoice = confirmConnection(path)

    private fun read(folder: String): Pair<List<SourceLibraryWriter.Item>, List<SourceLibraryWriter.Listing>> {
        val file = File(folder, XML_EXPORT)
        if (!file.isFile) throw FileNotFoundException("No $XML_EXPORT in $folder: export the collection in xml format there")
        val root = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }.newDocumentBuilder().parse(file).documentElement
        val collection = root.child("COLLECTION")?.children("TRACK").orEmpty()
        val items = collection.map { track ->
            SourceLibraryWriter.Item(
                idAtSource = track.getAttribute("TrackID"),
                title = track.getAttribute("Name").ifBlank { File(track.getAttribute("Location")).nameWithoutExtension },
                artists = track.getAttribute("Artist").split(',', ';', '/').map { it.trim() }.filter { it.isNotEmpty() },
                album = track.getAttribute("Album").ifBlank { null },
                durationSeconds = track.getAttribute("TotalTime").toIntOrNull(),
                releaseDate = track.getAttribute("Year").takeIf { it.isNotBlank() && it != "0" },
                genres = listOfNotNull(track.getAttribute("Genre").ifBlank { null }),
                bpm = track.getAttribute("AverageBpm").toFloatOrNull()?.takeIf { it > 0f },
                musicalKey = track.getAttribute("Tonality").ifBlank { null },
                comments = track.getAttribute("Comments").ifBlank { null },
            )
        }
        val lists = mutableListOf(
            SourceLibraryWriter.Listing("collection", "Collection", items.map { it.idAtSource }, PlatformListKinds.PlatformListKindDefaults.collection(), TagType.Tag),
        )
        fun walk(node: Element, path: String) {
            node.children("NODE").forEach { child ->
                val name = child.getAttribute("Name")
                val id = if (path.isEmpty()) name else "$path/$name"
                if (child.getAttribute("Type") == "0") {
                    walk(child, id)
                } else {
                    lists += SourceLibraryWriter.Listing(id, name, child.children("TRACK").map { it.getAttribute("Key") }, PlatformListKinds.PlatformListKindDefaults.playlist())
                }
            }
        }
        root.child("PLAYLISTS")?.child("NODE")?.let { walk(it, "") }
        return items to lists
    }

    private fun Element.children(name: String): List<Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }.filter { it.tagName == name }

    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    companion object {
        /** The library's XML export, in the library folder. */
        const val XML_EXPORT = "rekordbox.xml"
    }
}
