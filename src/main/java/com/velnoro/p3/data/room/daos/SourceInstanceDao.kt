package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.getIntOrNull
import com.velnoro.p3.data.room.getLongOrNull
import kotlinx.coroutines.flow.Flow
import java.sql.ResultSet

/** The connected sources. */
class SourceInstanceDao(private val db: LibraryDatabase) {
    suspend fun getById(id: Long): SourceInstanceEntity? = db.io { findById(id) }

    suspend fun getBySyncKey(syncKey: String): SourceInstanceEntity? = db.io {
        db.queryOne("$SELECT WHERE sync_key = ?", syncKey, map = ::toEntity)
    }

    fun findById(id: Long): SourceInstanceEntity? = db.queryOne("$SELECT WHERE id = ?", id, map = ::toEntity)

    fun getAll(): List<SourceInstanceEntity> = db.query("$SELECT ORDER BY id", map = ::toEntity)

    fun getByType(type: String): List<SourceInstanceEntity> =
        db.query("$SELECT WHERE type = ? ORDER BY id", type, map = ::toEntity)

    fun observeAll(): Flow<List<SourceInstanceEntity>> = db.observe(LibrarySchema.SOURCE_INSTANCES) { getAll() }

    /** Inserts the row under its own id when it has one (above 0), else under a new one; gives the id. */
    fun insert(source: SourceInstanceEntity): Long = (
        if (source.id > 0) {
            db.execute(
                "INSERT INTO source_instances (id, ${COLUMNS.joinToString()}) VALUES (?, ${placeholders(COLUMNS.size)})",
                source.id, *values(source),
            )
            source.id
        } else {
            db.insert("INSERT INTO source_instances (${COLUMNS.joinToString()}) VALUES (${placeholders(COLUMNS.size)})", *values(source))
        }
        ).also { db.invalidate(LibrarySchema.SOURCE_INSTANCES) }

    fun update(source: SourceInstanceEntity) {
        db.execute("UPDATE source_instances SET ${COLUMNS.joinToString { "$it = ?" }} WHERE id = ?", *values(source), source.id)
        db.invalidate(LibrarySchema.SOURCE_INSTANCES)
    }

    private fun values(source: SourceInstanceEntity): Array<Any?> = arrayOf(
        source.type, source.name, source.location, source.accountId, source.defaultTagIds, source.syncKey,
        source.status, source.createdAt, source.lastSyncedAt, source.importedTracks, source.importedPlaylists,
    )

    private fun toEntity(row: ResultSet) = SourceInstanceEntity(
        id = row.getLong("id"),
        type = row.getString("type"),
        name = row.getString("name"),
        location = row.getString("location"),
        accountId = row.getString("account_id"),
        defaultTagIds = row.getString("default_tag_ids"),
        syncKey = row.getString("sync_key"),
        status = row.getString("status"),
        createdAt = row.getLong("created_at"),
        lastSyncedAt = row.getLongOrNull("last_synced_at"),
        importedTracks = row.getIntOrNull("imported_tracks"),
        importedPlaylists = row.getIntOrNull("imported_playlists"),
    )

    private companion object {
        const val SELECT = "SELECT * FROM source_instances"
        val COLUMNS = listOf(
            "type", "name", "location", "account_id", "default_tag_ids", "sync_key", "status", "created_at",
            "last_synced_at", "imported_tracks", "imported_playlists",
        )
    }
}

/** "?, ?, ?" for [count] values. */
internal fun placeholders(count: Int): String = List(count) { "?" }.joinToString()
