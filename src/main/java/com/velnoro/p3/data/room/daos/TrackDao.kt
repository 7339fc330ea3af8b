package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.getDoubleOrNull
import com.velnoro.p3.data.room.getIntOrNull
import com.velnoro.p3.data.room.getLongOrNull
import kotlinx.coroutines.flow.Flow
import java.sql.ResultSet

/** The library tracks, the source tracks found for them, and where captured tracks came from. */
class TrackDao(private val db: LibraryDatabase) {
    /** At most [limit] distinct comments of the library's tracks, the most used first. */
    fun observeDistinctComments(limit: Int): Flow<List<String>> = observeDistinct("comments", limit)

    /** At most [limit] distinct record labels of the library's tracks, the most used first. */
    fun observeDistinctLabels(limit: Int): Flow<List<String>> = observeDistinct("label", limit)

    /** The capture provenance of every track that has some, in capture order. */
    fun observeCaptureProvenance(): Flow<List<TrackCaptureProvenanceRow>> =
        db.observe(LibrarySchema.CAPTURE_PROVENANCE) {
            db.query(
                "SELECT track_id, provider, source_url, author_handle, captured_at_ms FROM track_capture_provenance " +
                    "ORDER BY track_id, captured_at_ms, id"
            ) { row ->
                TrackCaptureProvenanceRow(
                    trackId = row.getLong(1),
                    provider = row.getString(2),
                    sourceUrl = row.getString(3),
                    authorHandle = row.getString(4),
                    capturedAtMs = row.getLongOrNull("captured_at_ms"),
                )
            }
        }

    fun getById(id: Long): TrackEntity? = db.queryOne("SELECT * FROM tracks WHERE id = ?", id, map = ::toTrack)

    /** Every library track that is not merged into another, in the order they were added. */
    fun getLibraryTracks(): List<TrackEntity> =
        db.query("SELECT * FROM tracks WHERE merged_into_id IS NULL ORDER BY id", map = ::toTrack)

    fun getByIds(ids: Collection<Long>): List<TrackEntity> = inChunks(ids) { chunk ->
        db.query("SELECT * FROM tracks WHERE id IN (${placeholders(chunk.size)})", *chunk.toTypedArray(), map = ::toTrack)
    }

    /** The tracks merged into any of [ids]. */
    fun getMergedInto(ids: Collection<Long>): List<TrackEntity> = inChunks(ids) { chunk ->
        db.query("SELECT * FROM tracks WHERE merged_into_id IN (${placeholders(chunk.size)}) ORDER BY id", *chunk.toTypedArray(), map = ::toTrack)
    }

    fun getSourceTracks(trackIds: Collection<Long>): List<SourceTrackEntity> = inChunks(trackIds) { chunk ->
        db.query("SELECT * FROM source_tracks WHERE track_id IN (${placeholders(chunk.size)}) ORDER BY id", *chunk.toTypedArray(), map = ::toSourceTrack)
    }

    fun getSourceTracksForSourceIds(sourceIds: Collection<Long>): List<SourceTrackEntity> = inChunks(sourceIds) { chunk ->
        db.query("SELECT * FROM source_tracks WHERE source_id IN (${placeholders(chunk.size)}) ORDER BY id", *chunk.toTypedArray(), map = ::toSourceTrack)
    }

    /** The tracks merged into [id]. */
    fun getMergedInto(id: Long): List<TrackEntity> =
        db.query("SELECT * FROM tracks WHERE merged_into_id = ? ORDER BY id", id, map = ::toTrack)

    fun getAllSourceTracks(): List<SourceTrackEntity> = db.query("SELECT * FROM source_tracks ORDER BY id", map = ::toSourceTrack)

    fun getSourceTracks(trackId: Long): List<SourceTrackEntity> =
        db.query("SELECT * FROM source_tracks WHERE track_id = ? ORDER BY id", trackId, map = ::toSourceTrack)

    fun getSourceTrack(sourceId: Long, idAtSource: String): SourceTrackEntity? =
        db.queryOne("SELECT * FROM source_tracks WHERE source_id = ? AND id_at_source = ?", sourceId, idAtSource, map = ::toSourceTrack)

    fun getSourceTracksForSource(sourceId: Long): List<SourceTrackEntity> =
        db.query("SELECT * FROM source_tracks WHERE source_id = ? ORDER BY id", sourceId, map = ::toSourceTrack)

    fun insert(track: TrackEntity): Long = db.insert(
        "INSERT INTO tracks (${TRACK_COLUMNS.joinToString()}) VALUES (${placeholders(TRACK_COLUMNS.size)})",
        *values(track),
    ).also { db.invalidate(LibrarySchema.TRACKS) }

    fun update(track: TrackEntity) {
        db.execute("UPDATE tracks SET ${TRACK_COLUMNS.joinToString { "$it = ?" }} WHERE id = ?", *values(track), track.id)
        db.invalidate(LibrarySchema.TRACKS)
    }

    fun insertSourceTrack(track: SourceTrackEntity): Long = db.insert(
        "INSERT INTO source_tracks (${SOURCE_TRACK_COLUMNS.joinToString()}) VALUES (${placeholders(SOURCE_TRACK_COLUMNS.size)})",
        *values(track),
    ).also { db.invalidate(LibrarySchema.SOURCE_TRACKS) }

    /** Hides the tracks from the library's views, or shows them again. */
    fun setHidden(ids: Collection<Long>, hidden: Boolean) {
        ids.forEach { db.execute("UPDATE tracks SET hidden = ? WHERE id = ?", hidden, it) }
        db.invalidate(LibrarySchema.TRACKS)
    }

    fun setMergedInto(ids: Collection<Long>, mergedIntoId: Long?) {
        ids.forEach { db.execute("UPDATE tracks SET merged_into_id = ? WHERE id = ?", mergedIntoId, it) }
        db.invalidate(LibrarySchema.TRACKS)
    }

    fun insertCaptureProvenance(row: TrackCaptureProvenanceRow) {
        db.execute(
            "INSERT INTO track_capture_provenance (track_id, provider, source_url, author_handle, captured_at_ms) " +
                "VALUES (?, ?, ?, ?, ?)",
            row.trackId, row.provider, row.sourceUrl, row.authorHandle, row.capturedAtMs,
        )
        db.invalidate(LibrarySchema.CAPTURE_PROVENANCE)
    }

    private fun <T> inChunks(ids: Collection<Long>, read: (List<Long>) -> List<T>): List<T> =
        ids.distinct().chunked(CHUNK).flatMap(read)

    private fun observeDistinct(column: String, limit: Int): Flow<List<String>> = db.observe(LibrarySchema.TRACKS) {
        db.query(
            "SELECT $column, COUNT(*) AS uses FROM tracks WHERE merged_into_id IS NULL AND $column IS NOT NULL " +
                "AND $column <> '' GROUP BY $column ORDER BY uses DESC, $column COLLATE NOCASE LIMIT ?",
            limit,
        ) { it.getString(1) }
    }

    private fun values(track: TrackEntity): Array<Any?> = arrayOf(
        track.mergedIntoId, track.title, track.artists, track.album, track.genres, track.releaseDate, track.bpm,
        track.musicalKey, track.durationSeconds, track.starRating, track.colorId, track.colorName, track.label,
        track.comments, track.imageUrl, track.imagePath, track.addedAt, track.updatedAt,
    )

    private fun values(track: SourceTrackEntity): Array<Any?> = arrayOf(
        track.trackId, track.sourceId, track.idAtSource, track.title, track.artists, track.bpm, track.musicalKey,
        track.releaseDate, track.label, track.durationSeconds, track.starRating, track.comments, track.colorId,
        track.metadata,
    )

    private fun toTrack(row: ResultSet) = TrackEntity(
        id = row.getLong("id"),
        mergedIntoId = row.getLongOrNull("merged_into_id"),
        title = row.getString("title"),
        artists = row.getString("artists"),
        album = row.getString("album"),
        genres = row.getString("genres"),
        releaseDate = row.getString("release_date"),
        bpm = row.getDoubleOrNull("bpm")?.toFloat(),
        musicalKey = row.getString("musical_key"),
        durationSeconds = row.getIntOrNull("duration_seconds"),
        starRating = row.getDoubleOrNull("star_rating")?.toFloat(),
        colorId = row.getIntOrNull("color_id"),
        colorName = row.getString("color_name"),
        label = row.getString("label"),
        comments = row.getString("comments"),
        imageUrl = row.getString("image_url"),
        imagePath = row.getString("image_path"),
        addedAt = row.getLong("added_at"),
        updatedAt = row.getLong("updated_at"),
    )

    private fun toSourceTrack(row: ResultSet) = SourceTrackEntity(
        id = row.getLong("id"),
        trackId = row.getLong("track_id"),
        sourceId = row.getLong("source_id"),
        idAtSource = row.getString("id_at_source"),
        title = row.getString("title"),
        artists = row.getString("artists"),
        bpm = row.getDoubleOrNull("bpm")?.toFloat(),
        musicalKey = row.getString("musical_key"),
        releaseDate = row.getString("release_date"),
        label = row.getString("label"),
        durationSeconds = row.getIntOrNull("duration_seconds"),
        starRating = row.getDoubleOrNull("star_rating")?.toFloat(),
        comments = row.getString("comments"),
        colorId = row.getIntOrNull("color_id"),
        metadata = row.getString("metadata"),
    )

    private companion object {
        const val CHUNK = 500
        val TRACK_COLUMNS = listOf(
            "merged_into_id", "title", "artists", "album", "genres", "release_date", "bpm", "musical_key",
            "duration_seconds", "star_rating", "color_id", "color_name", "label", "comments", "image_url", "image_path",
            "added_at", "updated_at",
        )
        val SOURCE_TRACK_COLUMNS = listOf(
            "track_id", "source_id", "id_at_source", "title", "artists", "bpm", "musical_key", "release_date", "label",
            "duration_seconds", "star_rating", "comments", "color_id", "metadata",
        )
    }
}
