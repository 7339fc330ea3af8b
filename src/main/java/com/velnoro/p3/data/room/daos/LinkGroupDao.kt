package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import java.sql.ResultSet
import java.util.UUID

/** Groups of tags linked across sources. */
class LinkGroupDao(private val db: LibraryDatabase) {
    suspend fun getById(id: Long): LinkGroupEntity? = db.io {
        db.queryOne("SELECT id, uuid FROM link_groups WHERE id = ?", id, map = ::toEntity)
    }

    suspend fun getByUuid(uuid: String): LinkGroupEntity? = db.io {
        db.queryOne("SELECT id, uuid FROM link_groups WHERE uuid = ?", uuid, map = ::toEntity)
    }

    /** Makes a new group with a fresh uuid and returns its id. */
    fun create(uuid: String = UUID.randomUUID().toString()): Long =
        db.insert("INSERT INTO link_groups (uuid) VALUES (?)", uuid).also { db.invalidate(LibrarySchema.LINK_GROUPS) }

    /** Drops groups that no tag belongs to any more. */
    fun deleteEmpty() {
        db.execute("DELETE FROM link_groups WHERE id NOT IN (SELECT link_group_id FROM tags WHERE link_group_id IS NOT NULL)")
        db.invalidate(LibrarySchema.LINK_GROUPS)
    }

    private fun toEntity(row: ResultSet) = LinkGroupEntity(id = row.getLong(1), uuid = row.getString(2))
}
