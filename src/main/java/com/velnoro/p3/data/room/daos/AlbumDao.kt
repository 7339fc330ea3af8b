package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.AlbumEntity
import kotlinx.coroutines.flow.Flow

/** The albums of the library's tracks (merged-away tracks left out), by title. */
class AlbumDao(private val db: LibraryDatabase) {
    fun getAllAlbums(): Flow<List<AlbumEntity>> = db.observe(LibrarySchema.TRACKS) {
        db.query(
            "SELECT album, COUNT(*) FROM tracks WHERE merged_into_id IS NULL AND album IS NOT NULL AND album <> '' " +
                "GROUP BY album ORDER BY album COLLATE NOCASE"
        ) { AlbumEntity(name = it.getString(1), trackCount = it.getInt(2)) }
    }
}
