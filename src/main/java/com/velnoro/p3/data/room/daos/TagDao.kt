package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagEntryEntity
import com.velnoro.p3.data.room.getLongOrNull
import java.sql.ResultSet

/** The lists (tags and playlists), their entries in order, and the folders that hold lists. */
class TagDao(private val db: LibraryDatabase) {
    fun getAll(): List<TagEntity> = db.query("SELECT * FROM tags ORDER BY id", map = ::toTag)

    fun getById(id: Long): TagEntity? = db.queryOne("SELECT * FROM tags WHERE id = ?", id, map = ::toTag)

    fun find(sourceId: Long, idAtSource: String): TagEntity? =
        db.queryOne("SELECT * FROM tags WHERE source_id = ? AND id_at_source = ?", sourceId, idAtSource, map = ::toTag)

    fun getForSource(sourceId: Long): List<TagEntity> =
        db.query("SELECT * FROM tags WHERE source_id = ? ORDER BY id", sourceId, map = ::toTag)

    fun getByLinkGroup(linkGroupId: Long): List<TagEntity> =
        db.query("SELECT * FROM tags WHERE link_group_id = ? ORDER BY id", linkGroupId, map = ::toTag)

    fun insert(tag: TagEntity): Long = db.insert(
        "INSERT INTO tags (${TAG_COLUMNS.joinToString()}) VALUES (${placeholders(TAG_COLUMNS.size)})",
        *values(tag),
    ).also { db.invalidate(LibrarySchema.TAGS) }

    fun update(tag: TagEntity) {
        db.execute("UPDATE tags SET ${TAG_COLUMNS.joinToString { "$it = ?" }} WHERE id = ?", *values(tag), tag.id)
        db.invalidate(LibrarySchema.TAGS)
    }

    fun delete(id: Long) {
        db.execute("DELETE FROM tags WHERE id = ?", id)
        db.invalidate(LibrarySchema.TAGS, LibrarySchema.TAG_ENTRIES)
    }

    fun setLinkGroup(tagIds: Collection<Long>, linkGroupId: Long?) {
        tagIds.forEach { db.execute("UPDATE tags SET link_group_id = ? WHERE id = ?", linkGroupId, it) }
        db.invalidate(LibrarySchema.TAGS)
    }

    /** Every entry of every list, each list's in order. */
    fun getAllEntries(): List<TagEntryEntity> =
        db.query("SELECT * FROM tag_entries ORDER BY tag_id, position, id", map = ::toEntry)

    /** The list's entries in order. */
    fun getEntries(tagId: Long): List<TagEntryEntity> =
        db.query("SELECT * FROM tag_entries WHERE tag_id = ? ORDER BY position, id", tagId, map = ::toEntry)

    fun getEntriesForTracks(trackIds: Collection<Long>): List<TagEntryEntity> = trackIds.chunked(CHUNK).flatMap { chunk ->
        db.query(
            "SELECT * FROM tag_entries WHERE track_id IN (${placeholders(chunk.size)}) ORDER BY tag_id, position, id",
            *chunk.toTypedArray(), map = ::toEntry,
        )
    }

    fun insertEntry(entry: TagEntryEntity): Long = db.insert(
        "INSERT INTO tag_entries (tag_id, track_id, id_at_source, playlist_item_id_at_source, position, added_at) " +
            "VALUES (?, ?, ?, ?, ?, ?)",
        entry.tagId, entry.trackId, entry.idAtSource, entry.playlistItemIdAtSource, entry.position, entry.addedAt,
    ).also { db.invalidate(LibrarySchema.TAG_ENTRIES) }

    fun deleteEntry(id: Long) {
        db.execute("DELETE FROM tag_entries WHERE id = ?", id)
        db.invalidate(LibrarySchema.TAG_ENTRIES)
    }

    fun deleteEntries(tagId: Long, trackId: Long) {
        db.execute("DELETE FROM tag_entries WHERE tag_id = ? AND track_id = ?", tagId, trackId)
        db.invalidate(LibrarySchema.TAG_ENTRIES)
    }

    /** Replaces the list's entries with [entries], numbered 0, 1, 2... in the order given. */
    fun replaceEntries(tagId: Long, entries: List<TagEntryEntity>) {
        db.transaction {
            db.execute("DELETE FROM tag_entries WHERE tag_id = ?", tagId)
            entries.forEachIndexed { index, entry -> insertEntry(entry.copy(id = 0, tagId = tagId, position = index)) }
        }
        db.invalidate(LibrarySchema.TAG_ENTRIES)
    }

    /** Writes each entry's position; [positions] pairs an entry id with its new position. */
    fun setPositions(positions: List<Pair<Long, Int>>) {
        positions.forEach { (id, position) -> db.execute("UPDATE tag_entries SET position = ? WHERE id = ?", position, id) }
        db.invalidate(LibrarySchema.TAG_ENTRIES)
    }

    /** Points the entries of [fromTrackIds] at [toTrackId], as a merge does. */
    fun moveEntries(fromTrackIds: Collection<Long>, toTrackId: Long) {
        fromTrackIds.forEach { db.execute("UPDATE tag_entries SET track_id = ? WHERE track_id = ?", toTrackId, it) }
        db.invalidate(LibrarySchema.TAG_ENTRIES)
    }

    fun getFolders(sourceIds: Collection<Long>): List<LibraryFolderEntity> = sourceIds.chunked(CHUNK).flatMap { chunk ->
        db.query(
            "SELECT * FROM library_folders WHERE source_id IN (${placeholders(chunk.size)}) ORDER BY position, id",
            *chunk.toTypedArray(),
        ) { row ->
            LibraryFolderEntity(
                id = row.getLong("id"),
                sourceId = row.getLong("source_id"),
                idAtSource = row.getString("id_at_source"),
                name = row.getString("name"),
                kind = row.getString("kind"),
                parentFolderIdAtSource = row.getString("parent_folder_id_at_source"),
                position = row.getInt("position"),
            )
        }
    }

    private fun values(tag: TagEntity): Array<Any?> = arrayOf(
        tag.sourceId, tag.idAtSource, tag.name, tag.type, tag.platformListKind, tag.linkGroupId, tag.state,
        tag.pendingName, tag.previousName, tag.parentFolderIdAtSource, tag.capabilities, tag.metadata, tag.createdAt,
        tag.updatedAt,
    )

    private fun toTag(row: ResultSet) = TagEntity(
        id = row.getLong("id"),
        sourceId = row.getLong("source_id"),
        idAtSource = row.getString("id_at_source"),
        name = row.getString("name"),
        type = row.getString("type"),
        platformListKind = row.getString("platform_list_kind"),
        linkGroupId = row.getLongOrNull("link_group_id"),
        state = row.getString("state"),
        pendingName = row.getString("pending_name"),
        previousName = row.getString("previous_name"),
        parentFolderIdAtSource = row.getString("parent_folder_id_at_source"),
        capabilities = row.getString("capabilities"),
        metadata = row.getString("metadata"),
        createdAt = row.getLong("created_at"),
        updatedAt = row.getLong("updated_at"),
    )

    private fun toEntry(row: ResultSet) = TagEntryEntity(
        id = row.getLong("id"),
        tagId = row.getLong("tag_id"),
        trackId = row.getLong("track_id"),
        idAtSource = row.getString("id_at_source"),
        playlistItemIdAtSource = row.getString("playlist_item_id_at_source"),
        position = row.getInt("position"),
        addedAt = row.getLongOrNull("added_at"),
    )

    private companion object {
        const val CHUNK = 500
        val TAG_COLUMNS = listOf(
            "source_id", "id_at_source", "name", "type", "platform_list_kind", "link_group_id", "state", "pending_name",
            "previous_name", "parent_folder_id_at_source", "capabilities", "metadata", "created_at", "updated_at",
        )
    }
}
