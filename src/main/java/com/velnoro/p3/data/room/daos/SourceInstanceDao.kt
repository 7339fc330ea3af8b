package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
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

    fun insert(source: SourceInstanceEntity): Long = db.insert(
        "INSERT INTO source_instances (type, name, location, account_id, sync_key, enabled, created_at, last_synced_at) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        source.type, source.name, source.location, source.accountId, source.syncKey, source.enabled,
        source.createdAt, source.lastSyncedAt,
    ).also { db.invalidate(LibrarySchema.SOURCE_INSTANCES) }

    fun update(source: SourceInstanceEntity) {
        db.execute(
            "UPDATE source_instances SET type = ?, name = ?, location = ?, account_id = ?, sync_key = ?, enabled = ?, " +
                "last_synced_at = ? WHERE id = ?",
            source.type, source.name, source.location, source.accountId, source.syncKey, source.enabled,
            source.lastSyncedAt, source.id,
        )
        db.invalidate(LibrarySchema.SOURCE_INSTANCES)
    }

    /** Deletes the source; its tracks and tags go with it. */
    fun delete(id: Long) {
        db.execute("DELETE FROM source_instances WHERE id = ?", id)
        db.invalidate(LibrarySchema.SOURCE_INSTANCES, LibrarySchema.TRACKS, LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES)
    }

    private fun toEntity(row: ResultSet) = SourceInstanceEntity(
        id = row.getLong("id"),
        type = row.getString("type"),
        name = row.getString("name"),
        location = row.getString("location"),
        accountId = row.getString("account_id"),
        syncKey = row.getString("sync_key"),
        enabled = row.getInt("enabled") != 0,
        createdAt = row.getLong("created_at"),
        lastSyncedAt = row.getLongOrNull("last_synced_at"),
    )

    private companion object {
        const val SELECT = "SELECT * FROM source_instances"
    }
}
