package com.velnoro.p3.platform.spotifycsv

import com.velnoro.p3.domain.core.PlatformListKinds
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.SourceLibraryWriter
import com.velnoro.p3.domain.sync.SyncProgress
import com.velnoro.p3.domain.sync.SyncResult
import com.velnoro.p3.domain.sync.SyncService
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a Spotify library exported as CSV (TuneMyMusic's or Exportify's columns): each row is a
 * track, and the playlist column, where the file has one, groups the rows into lists ("Liked
 * Songs" becomes the liked-songs list); a file without it is one list named after the file. A
 * sync of the source reads its file again.
 */
class SpotifyCsvImporter(private val writer: SourceLibraryWriter) : SyncService {
    override fun handles(source: Source): Boolean = source is Source.SpotifyCsv

    override suspend fun sync(source: Source, progress: SyncProgress): SyncResult =
        importFile(source, (source as Source.SpotifyCsv).rootPath, progress)

    override suspend fun importFile(source: Source, path: String, progress: SyncProgress): SyncResult = withContext(Dispatchers.IO) {
        val file = File(path)
        if (!file.isFile) throw FileNotFoundException("The file $path can't be found")
        progress.report("Reading file", 0, null)
        val rows = parse(file.readText())
        val header = rows.firstOrNull()?.map { it.trim().lowercase() } ?: emptyList()
        fun column(vararg names: String) = names.firstNotNullOfOrNull { name -> header.indexOf(name).takeIf { it >= 0 } }
        val title = column("track name", "title", "name") ?: throw IllegalArgumentException("The file has no track name column")
        val artist = column("artist name", "artist name(s)", "artist", "artists")
        val album = column("album", "album name")
        val playlist = column("playlist name", "playlist")
        val id = column("spotify - id", "track uri", "spotify id", "uri")
        val duration = column("duration (ms)", "track duration (ms)")
        val items = ArrayList<SourceLibraryWriter.Item>()
        val lists = LinkedHashMap<String, MutableList<String>>()
        rows.drop(1).filter { row -> row.getOrNull(title)?.isNotBlank() == true }.forEach { row ->
            fun cell(index: Int?) = index?.let { row.getOrNull(it)?.trim() }?.takeIf { it.isNotEmpty() }
            val artists = cell(artist)?.split(',', ';')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            val trackId = cell(id)?.substringAfterLast(':') ?: "${cell(title)}|${artists.joinToString()}".lowercase()
            items += SourceLibraryWriter.Item(
                idAtSource = trackId,
                title = cell(title)!!,
                artists = artists,
                album = cell(album),
                durationSeconds = cell(duration)?.toLongOrNull()?.let { (it / 1000).toInt() },
            )
            lists.getOrPut(cell(playlist) ?: file.nameWithoutExtension) { ArrayList() } += trackId
        }
        val listings = lists.map { (name, ids) ->
            SourceLibraryWriter.Listing(
                idAtSource = name,
                name = name,
                itemIds = ids,
                // The kinds the Spotify CSV page lists as the import's lists.
                kind = if (name.equals("Liked Songs", ignoreCase = true)) PlatformListKinds.SpotifyCsvLikedTracks else PlatformListKinds.LatestSpotifyAlbum,
            )
        }
        writer.write(source, items, listings, progress)
    }

    /** The CSV's rows and cells; quoted cells may hold commas, doubled quotes and line breaks. */
    private fun parse(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { row += cell.toString(); cell.clear() }
                !quoted && (c == '\n' || c == '\r') -> {
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += cell.toString(); cell.clear()
                    rows += row; row = ArrayList()
                }
                else -> cell.append(c)
            }
            i++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); rows += row }
        return rows.filter { r -> r.any { it.isNotBlank() } }
    }
}
