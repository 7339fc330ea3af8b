package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.getDoubleOrNull
import com.velnoro.p3.data.room.getIntOrNull
import com.velnoro.p3.data.room.getLongOrNull
import kotlinx.coroutines.flow.Flow
import java.sql.ResultSet

/** The tracks table. */
class TrackDao(private val db: LibraryDatabase) {
    /** At most [limit] distinct comments of the library's tracks, the most used first. */
    fun observeDistinctComments(limit: Int): Flow<List<String>> = observeDistinct("comment", limit)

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

    fun insertCaptureProvenance(row: TrackCaptureProvenanceRow) {
        db.execute(
            "INSERT INTO track_capture_provenance (track_id, provider, source_url, author_handle, captured_at_ms) " +
                "VALUES (?, ?, ?, ?, ?)",
            row.trackId, row.provider, row.sourceUrl, row.authorHandle, row.capturedAtMs,
        )
        db.invalidate(LibrarySchema.CAPTURE_PROVENANCE)
    }

    fun getById(id: Long): TrackEntity? = db.queryOne("SELECT * FROM tracks WHERE id = ?", id, map = ::toEntity)

    fun getByIds(ids: Collection<Long>): List<TrackEntity> = ids.chunked(CHUNK).flatMap { chunk ->
        db.query("SELECT * FROM tracks WHERE id IN (${placeholders(chunk.size)})", *chunk.toTypedArray(), map = ::toEntity)
    }

    fun getBySource(sourceId: Long, idAtSource: String): TrackEntity? =
        db.queryOne("SELECT * FROM tracks WHERE source_id = ? AND id_at_source = ?", sourceId, idAtSource, map = ::toEntity)

    fun getAllForSource(sourceId: Long): List<TrackEntity> =
        db.query("SELECT * FROM tracks WHERE source_id = ? ORDER BY id", sourceId, map = ::toEntity)

    /** The tracks merged into [id]. */
    fun getMergedInto(id: Long): List<TrackEntity> =
        db.query("SELECT * FROM tracks WHERE merged_into_id = ? ORDER BY id", id, map = ::toEntity)

    /**
     * Runs a SELECT over tracks that the caller has built from fixed clauses, with its values in
     * [args], and maps each row to an entity.
     */
    fun select(sql: String, vararg args: Any?): List<TrackEntity> = db.query(sql, *args, map = ::toEntity)

    fun insert(track: TrackEntity): Long = db.insert(
        "INSERT INTO tracks (${COLUMNS.joinToString()}) VALUES (${placeholders(COLUMNS.size)})",
        *values(track),
    ).also { db.invalidate(LibrarySchema.TRACKS) }

    fun update(track: TrackEntity) {
        db.execute("UPDATE tracks SET ${COLUMNS.joinToString { "$it = ?" }} WHERE id = ?", *values(track), track.id)
        db.invalidate(LibrarySchema.TRACKS)
    }

    fun setMergedInto(ids: Collection<Long>, mergedIntoId: Long?) {
        ids.chunked(CHUNK).forEach { chunk ->
            db.execute(
                "UPDATE tracks SET merged_into_id = ? WHERE id IN (${placeholders(chunk.size)})",
                mergedIntoId, *chunk.toTypedArray(),
            )
        }
        db.invalidate(LibrarySchema.TRACKS)
    }

    fun delete(ids: Collection<Long>) {
        ids.chunked(CHUNK).forEach { chunk ->
            db.execute("DELETE FROM tracks WHERE id IN (${placeholders(chunk.size)})", *chunk.toTypedArray())
        }
        db.invalidate(LibrarySchema.TRACKS, LibrarySchema.TAG_ENTRIES, LibrarySchema.CAPTURE_PROVENANCE)
    }

    private fun observeDistinct(column: String, limit: Int): Flow<List<String>> = db.observe(LibrarySchema.TRACKS) {
        db.query(
            "SELECT $column, COUNT(*) AS uses FROM tracks WHERE merged_into_id IS NULL AND $column IS NOT NULL " +
                "AND $column <> '' GROUP BY $column ORDER BY uses DESC, $column COLLATE NOCASE LIMIT ?",
            limit,
        ) { it.getString(1) }
    }

    private fun values(track: TrackEntity): Array<Any?> = arrayOf(
        track.sourceId, track.idAtSource, track.mergedIntoId, track.title, track.artist, track.album, track.genre,
        track.comment, track.label, track.colorId, track.colorName, track.durationMs, track.bpm, track.musicalKey,
        track.releaseDate, track.coverUrl, track.filePath, track.url, track.isrc, track.rating, track.playCount,
        track.addedAt, track.updatedAt,
    )

    companion object {
        /** Bound values per statement stay well under SQLite's limit. */
        const val CHUNK = 500

        private val COLUMNS = listOf(
            "source_id", "id_at_source", "merged_into_id", "title", "artist", "album", "genre", "comment", "label",
            "color_id", "color_name", "duration_ms", "bpm", "musical_key", "release_date", "cover_url", "file_path",
            "url", "isrc", "rating", "play_count", "added_at", "updated_at",
        )

        fun placeholders(count: Int): String = List(count) { "?" }.joinToString()

        fun toEntity(row: ResultSet) = TrackEntity(
            id = row.getLong("id"),
            sourceId = row.getLongOrNull("source_id"),
            idAtSource = row.getString("id_at_source"),
            mergedIntoId = row.getLongOrNull("merged_into_id"),
            title = row.getString("title"),
            artist = row.getString("artist"),
            album = row.getString("album"),
            genre = row.getString("genre"),
            comment = row.getString("comment"),
            label = row.getString("label"),
            colorId = row.getIntOrNull("color_id"),
            colorName = row.getString("color_name"),
            durationMs = row.getLongOrNull("duration_ms"),
            bpm = row.getDoubleOrNull("bpm"),
            musicalKey = row.getString("musical_key"),
            releaseDate = row.getString("release_date"),
            coverUrl = row.getString("cover_url"),
            filePath = row.getString("file_path"),
            url = row.getString("url"),
            isrc = row.getString("isrc"),
            rating = row.getIntOrNull("rating"),
            playCount = row.getInt("play_count"),
            addedAt = row.getLong("added_at"),
            updatedAt = row.getLong("updated_at"),
        )
    }
}
