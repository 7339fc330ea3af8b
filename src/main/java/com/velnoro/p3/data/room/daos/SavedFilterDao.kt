package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.SavedFilterEntity
import kotlinx.coroutines.flow.Flow
import java.sql.ResultSet

/** The saved filters, in the order they were saved. */
class SavedFilterDao(private val db: LibraryDatabase) {
    fun getAll(): List<SavedFilterEntity> = db.query("SELECT * FROM saved_filters ORDER BY position, updated_at", map = ::toEntity)

    fun observeAll(): Flow<List<SavedFilterEntity>> = db.observe(LibrarySchema.SAVED_FILTERS) { getAll() }

    fun findByName(name: String): SavedFilterEntity? =
        db.queryOne("SELECT * FROM saved_filters WHERE name = ? COLLATE NOCASE", name, map = ::toEntity)

    fun findById(id: String): SavedFilterEntity? = db.queryOne("SELECT * FROM saved_filters WHERE id = ?", id, map = ::toEntity)

    /** Stores the filter under its id, replacing one with the same id; a new one goes last. */
    fun upsert(filter: SavedFilterEntity) {
        db.transaction {
            val position = findById(filter.id)?.position ?: (db.queryLong("SELECT COALESCE(MAX(position) + 1, 0) FROM saved_filters").toInt())
            db.execute(
                "INSERT OR REPLACE INTO saved_filters (id, name, description, payload, position, updated_at) VALUES (?, ?, ?, ?, ?, ?)",
                filter.id, filter.name, filter.description, filter.payload, position, filter.updatedAt,
            )
        }
        db.invalidate(LibrarySchema.SAVED_FILTERS)
    }

    fun deleteByName(name: String) {
        db.execute("DELETE FROM saved_filters WHERE name = ? COLLATE NOCASE", name)
        db.invalidate(LibrarySchema.SAVED_FILTERS)
    }

    private fun toEntity(row: ResultSet) = SavedFilterEntity(
        id = row.getString("id"),
        name = row.getString("name"),
        description = row.getString("description"),
        payload = row.getString("payload"),
        position = row.getInt("position"),
        updatedAt = row.getLong("updated_at"),
    )
}
