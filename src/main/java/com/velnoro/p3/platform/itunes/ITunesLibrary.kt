package com.velnoro.p3.platform.itunes

import com.velnoro.p3.data.file.DesktopFileDialogs
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncProgress
import com.velnoro.p3.domain.sync.SyncResult
import com.velnoro.p3.domain.sync.SyncService
import com.velnoro.tangle.platform.OperatingSystem
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

/** What an iTunes source syncs: the library's tracks and playlists, from its XML file ([reader]). */
class ITunesLibrarySync(private val reader: ITunesLibraryReader, private val writer: SourceLibraryWriter) : SyncService {
    override fun handles(source: Source): Boolean = source is Source.ITunes

    override suspend fun sync(source: Source, progress: SyncProgress): SyncResult = withContext(Dispatchers.IO) {
        val (items, lists) = reader.readLibrary()
        writer.write(source, items, lists, progress)
    }
}

class ITunesException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Where the iTunes (or Music) library's XML file is, and whether the user must export it first. */
class ITunesLibraryAccess(private val settings: PreferenceFile) {
    /** macOS's Music keeps no XML file unless the user exports one; Windows's iTunes keeps it beside its library. */
    val isExportRequired: Boolean get() = OperatingSystem.current() == OperatingSystem.MACOS

    /** The XML file the user chose before; null when none is stored. */
    fun storedLibraryPath(): String? = settings[PATH_KEY]?.takeIf { it.isNotBlank() }

    /** The library file iTunes keeps where it keeps it by default. */
    fun defaultLibraryFile(): File = File(System.getProperty("user.home"), "Music/iTunes/iTunes Library.xml")

    fun isLibraryAvailable(): Boolean = File(storedLibraryPath() ?: defaultLibraryFile().path).isFile

    /** Asks the user for the library's XML file and stores it; null when they cancel. */
    suspend fun libraryPath(): String? {
        val start = storedLibraryPath()?.let { File(it).parent } ?: defaultLibraryFile().parent
        val chosen = DesktopFileDialogs.openFile("Locate the iTunes library (XML)", start) { it.endsWith(".xml", ignoreCase = true) }
            ?.takeIf { it.isNotBlank() } ?: return null
        settings[PATH_KEY] = chosen
        return chosen
    }

    /** The file a read takes: the stored one, else the default. */
    fun libraryFile(): File = File(storedLibraryPath() ?: defaultLibraryFile().path)

    companion object {
        const val PATH_KEY = "itunes_library_path"
    }
}

/** What the library file says of itself: where its music folder is. */
data class ITunesLibrarySnapshot(val file: String, val libraryLocation: String?)

/** Reads the library's XML file (a property list). */
class ITunesLibraryReader(private val access: ITunesLibraryAccess) {
    fun readSnapshot(): ITunesLibrarySnapshot {
        val (file, entries) = readEntries()
        val folder = entries["Music Folder"]?.textContent?.let(::toPath)
        return ITunesLibrarySnapshot(file.path, folder)
    }

    /** The library's tracks, and its own playlists (not iTunes' whole library, folders or built-in lists). */
    fun readLibrary(): Pair<List<SourceLibraryWriter.Item>, List<SourceLibraryWriter.Listing>> {
        val entries = readEntries().second
        val tracks = entries["Tracks"]?.let(::dictOf).orEmpty().values.map(::dictOf).map { track ->
            SourceLibraryWriter.Item(
                idAtSource = track["Track ID"]?.textContent.orEmpty(),
                title = track["Name"]?.textContent.orEmpty(),
                artists = listOfNotNull(track["Artist"]?.textContent),
                album = track["Album"]?.textContent,
                durationSeconds = track["Total Time"]?.textContent?.toIntOrNull()?.div(1000),
            )
        }
        val playlists = entries["Playlists"]?.childElements().orEmpty().map(::dictOf)
            .filter { listOf("Master", "Folder", "Distinguished Kind").none(it::containsKey) }
            .map { list ->
                SourceLibraryWriter.Listing(
                    idAtSource = (list["Playlist Persistent ID"] ?: list["Playlist ID"])?.textContent.orEmpty(),
                    name = list["Name"]?.textContent.orEmpty(),
                    itemIds = list["Playlist Items"]?.childElements().orEmpty().mapNotNull { dictOf(it)["Track ID"]?.textContent },
                    // The iTunes library's lists are of its kind, as the page lists them.
                    kind = PlatformListKinds.ITUNES_LIBRARY,
                )
            }
        // The whole library is a list too, as the page shows it.
        val library = SourceLibraryWriter.Listing("library", "Library", tracks.map { it.idAtSource }, PlatformListKinds.ITunesLibrary, TagType.Tag)
        return tracks to listOf(library) + playlists
    }

    private fun readEntries(): Pair<File, Map<String, Element>> {
        val file = access.libraryFile()
        if (!file.isFile) throw ITunesException("No iTunes library at ${file.path}", FileNotFoundException(file.path))
        val root = try {
            DocumentBuilderFactory.newInstance()
                .apply {
                    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    setFeature("http://xml.org/sax/features/external-general-entities", false)
                    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                }
                .newDocumentBuilder().parse(file).documentElement
        } catch (e: Exception) {
            throw ITunesException("The iTunes library at ${file.path} can't be read", e)
        }
        val dict = root.childElements().firstOrNull { it.tagName == "dict" }
            ?: throw ITunesException("The iTunes library at ${file.path} can't be read")
        return file to dictOf(dict)
    }

    /** A plist dict alternates <key> elements and their values. */
    private fun dictOf(dict: Element): Map<String, Element> =
        dict.childElements().chunked(2).filter { it.size == 2 && it[0].tagName == "key" }.associate { (key, value) -> key.textContent to value }

    /** The music folder is stored as a file: URL. */
    private fun toPath(url: String): String = runCatching { File(URI(url)).path }.getOrDefault(url)

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}

/** The error code analytics gets for a failed iTunes connect. */
object ITunesErrorMapper {
    data class Mapped(val code: String) {
        fun code(): String = code
    }

    fun map(error: Throwable): Mapped = Mapped(
        when {
            error.cause is FileNotFoundException || error is FileNotFoundException -> "library_not_found"
            error is ITunesException && error.cause != null -> "library_unreadable"
            error is ITunesException -> "itunes_error"
            else -> "unknown"
        },
    )
}
