package com.velnoro.p3.domain.sync.folder

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.sync.SyncProgress
import com.velnoro.p3.domain.sync.SyncResult
import com.velnoro.p3.domain.sync.SyncService
import java.io.File
import java.io.FileNotFoundException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * Syncs the folder sources (a local folder, a USB stick, a CD, an external drive): scans the
 * folder for audio files, reads their tags with jaudiotagger and keeps one source track per file,
 * keyed by the file's path under the folder, each with its library track (title, artists, album,
 * genres, ...). A file whose modification time is unchanged is not read again. The source tracks
 * of files that are gone are removed, and with them the library tracks that no other source holds.
 * New tracks get the source's default tags.
 */
class FolderSyncService(
    private val database: LibraryDatabase,
    private val tagRepository: TagRepository? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) : SyncService {
    private val quietTags = tagLog

    override fun handles(source: Source): Boolean =
        source is Source.File.LocalFolder || source is Source.File.USB ||
            source is Source.File.CD || source is Source.File.ExternalHarddrive

    override suspend fun sync(source: Source, progress: SyncProgress): SyncResult = withContext(Dispatchers.IO) {
        val folder = source as Source.File
        val root = File(folder.rootPath)
        if (!root.isDirectory) throw FileNotFoundException("The folder ${folder.rootPath} can't be found")
        progress.report("Looking for audio files", 0, null)
        val files = root.walkTopDown()
            .onEnter { it == root || !it.isHidden }
            .filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
            .sortedBy { it.path }
            .toList()
        val known = database.trackDao.getSourceTracksForSource(source.id).associateBy { it.idAtSource }
        val added = mutableSetOf<Long>()
        val updated = mutableSetOf<Long>()
        var unchanged = 0
        files.chunked(CHUNK).forEachIndexed { index, chunk ->
            coroutineContext.ensureActive()
            // Tags are read before the write transaction, so the database is held only briefly.
            val read = chunk.mapNotNull { file ->
                val existing = known[file.relativeTo(root).invariantSeparatorsPath]
                if (existing != null && modifiedOf(existing) == file.lastModified()) {
                    unchanged++
                    null
                } else {
                    existing to readFile(file, root, source.id)
                }
            }
            database.transaction {
                read.forEach { (existing, file) ->
                    if (existing == null) added += insert(file) else updated += update(existing, file)
                }
            }
            progress.report("Reading ${folder.name.ifBlank { root.name }}", minOf((index + 1) * CHUNK, files.size), files.size)
        }
        val present = files.mapTo(HashSet()) { it.relativeTo(root).invariantSeparatorsPath }
        val vanished = known.filterKeys { it !in present }.values.toList()
        remove(vanished)
        if (added.isNotEmpty()) tagNewTracks(folder, added)
        SyncResult(addedTrackIds = added, updatedTrackIds = updated, removed = vanished.size, unchanged = unchanged)
    }

    /** Reads the track's file again when it changed since the last sync. */
    override suspend fun refreshTrack(track: Track2, trackSource: TrackSource): Boolean = withContext(Dispatchers.IO) {
        val folder = trackSource.source as? Source.File ?: return@withContext false
        if (!handles(folder)) return@withContext false
        val existing = database.trackDao.getSourceTrack(folder.id, trackSource.idAtSource) ?: return@withContext false
        val root = File(folder.rootPath)
        val file = File(root, trackSource.idAtSource)
        if (!file.isFile || modifiedOf(existing) == file.lastModified()) return@withContext false
        val read = readFile(file, root, folder.id)
        database.transaction { update(existing, read) }
        true
    }

    /** One file's tags: its library track and its source track (without their ids). */
    private class ReadFile(val track: TrackEntity, val sourceTrack: SourceTrackEntity)

    /** Reads the file's tags; a file whose tags can't be read is named after the file. */
    private fun readFile(file: File, root: File, sourceId: Long): ReadFile {
        val audio = runCatching { AudioFileIO.read(file) }.getOrNull()
        val tag = audio?.tag
        // Control characters are trimmed too: a WAV file's RIFF INFO texts end in NULs.
        fun all(key: FieldKey): List<String> =
            tag?.let { runCatching { it.getAll(key) }.getOrNull() }.orEmpty().map { it.trim { c -> c <= ' ' } }.filter(String::isNotEmpty).distinct()
        fun first(key: FieldKey): String? = all(key).firstOrNull()
        val title = first(FieldKey.TITLE) ?: file.nameWithoutExtension
        val artists = all(FieldKey.ARTIST).ifEmpty { all(FieldKey.ALBUM_ARTIST) }.joinToString("\n")
        val bpm = first(FieldKey.BPM)?.replace(',', '.')?.toFloatOrNull()
        val key = first(FieldKey.KEY)
        val year = first(FieldKey.YEAR)
        val label = first(FieldKey.RECORD_LABEL)
        val comments = first(FieldKey.COMMENT)
        val seconds = audio?.audioHeader?.trackLength?.takeIf { it > 0 }
        val now = clock()
        return ReadFile(
            track = TrackEntity(
                title = title,
                artists = artists,
                album = first(FieldKey.ALBUM),
                genres = all(FieldKey.GENRE).joinToString("\n"),
                releaseDate = year,
                bpm = bpm,
                musicalKey = key,
                durationSeconds = seconds,
                label = label,
                comments = comments,
                addedAt = now,
                updatedAt = now,
            ),
            sourceTrack = SourceTrackEntity(
                trackId = 0,
                sourceId = sourceId,
                idAtSource = file.relativeTo(root).invariantSeparatorsPath,
                title = title,
                artists = artists,
                bpm = bpm,
                musicalKey = key,
                releaseDate = year,
                label = label,
                durationSeconds = seconds,
                comments = comments,
                metadata = JsonObject(mapOf(MODIFIED to JsonPrimitive(file.lastModified()))).toString(),
            ),
        )
    }

    private fun insert(file: ReadFile): Long {
        val trackId = database.trackDao.insert(file.track)
        database.trackDao.insertSourceTrack(file.sourceTrack.copy(trackId = trackId))
        return trackId
    }

    /**
     * Writes the file's new tags to its source track, and to its library track when no other
     * source holds that track (a track combined with others keeps what the library knows).
     */
    private fun update(existing: SourceTrackEntity, file: ReadFile): Long {
        val row = file.sourceTrack
        database.execute(
            "UPDATE source_tracks SET title = ?, artists = ?, bpm = ?, musical_key = ?, release_date = ?, label = ?, " +
                "duration_seconds = ?, comments = ?, metadata = ? WHERE id = ?",
            row.title, row.artists, row.bpm, row.musicalKey, row.releaseDate, row.label, row.durationSeconds,
            row.comments, row.metadata, existing.id,
        )
        database.invalidate(LibrarySchema.SOURCE_TRACKS)
        val track = database.trackDao.getById(existing.trackId)
        if (track != null && database.trackDao.getSourceTracks(track.id).size == 1) {
            database.trackDao.update(file.track.copy(id = track.id, mergedIntoId = track.mergedIntoId, addedAt = track.addedAt, starRating = track.starRating, colorId = track.colorId, colorName = track.colorName, imageUrl = track.imageUrl, imagePath = track.imagePath))
        }
        return existing.trackId
    }

    /** Removes the source tracks, and the library tracks that are left without any. */
    private fun remove(sourceTracks: List<SourceTrackEntity>) {
        if (sourceTracks.isEmpty()) return
        database.transaction {
            sourceTracks.forEach { database.execute("DELETE FROM source_tracks WHERE id = ?", it.id) }
            val keptIds = sourceTracks.flatMap { s ->
                database.query("SELECT merged_into_id FROM tracks WHERE id = ? AND merged_into_id IS NOT NULL", s.trackId) { it.getLong(1) }
            }
            (sourceTracks.map { it.trackId } + keptIds).distinct().forEach { trackId ->
                // A track that others were merged into stays while one of them has a source.
                database.execute(
                    "DELETE FROM tracks WHERE id = ? AND NOT EXISTS (SELECT 1 FROM source_tracks st JOIN tracks m ON m.id = st.track_id " +
                        "WHERE m.id = ? OR m.merged_into_id = ?)",
                    trackId, trackId, trackId,
                )
            }
        }
        database.invalidate(LibrarySchema.SOURCE_TRACKS, LibrarySchema.TRACKS, LibrarySchema.TAG_ENTRIES)
    }

    /** Gives the new tracks the source's default tags, where those tags still exist. */
    private suspend fun tagNewTracks(folder: Source.File, trackIds: Set<Long>) {
        val repository = tagRepository ?: return
        if (folder.defaultTagIds.isEmpty()) return
        val keys = folder.defaultTagIds.map { it.value }.toSet()
        val tags = repository.fetchTags().getOrNull().orEmpty().filter { TagKeys.keyOf(it) in keys }
        for (trackId in trackIds) {
            tags.forEach { repository.addTagToTrack(trackId, null, it) }
        }
    }

    private fun modifiedOf(track: SourceTrackEntity): Long? =
        runCatching { Json.parseToJsonElement(track.metadata).jsonObject[MODIFIED]?.jsonPrimitive?.longOrNull }.getOrNull()

    companion object {
        /** The audio files that jaudiotagger reads. */
        val AUDIO_EXTENSIONS = setOf("mp3", "flac", "ogg", "oga", "m4a", "m4b", "m4p", "mp4", "wav", "aif", "aiff", "aifc", "wma", "dsf", "dff")

        /** The source track's metadata key for the file's modification time. */
        private const val MODIFIED = "file_modified"
        private const val CHUNK = 200

        /** jaudiotagger logs every chunk it reads; held here so the setting is not collected away. */
        private val tagLog: Logger = Logger.getLogger("org.jaudiotagger").apply { level = Level.OFF }
    }
}
