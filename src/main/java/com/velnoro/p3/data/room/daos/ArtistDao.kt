package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.ArtistEntity
import kotlinx.coroutines.flow.Flow

/** The artists of the library's tracks (merged-away tracks left out), by name. */
class ArtistDao(private val db: LibraryDatabase) {
    fun getAllArtists(): Flow<List<ArtistEntity>> = db.observe(LibrarySchema.TRACKS) {
        db.query(
            "SELECT artist, COUNT(*) FROM tracks WHERE merged_into_id IS NULL AND artist <> '' " +
                "GROUP BY artist ORDER BY artist COLLATE NOCASE"
        ) { ArtistEntity(name = it.getString(1), trackCount = it.getInt(2)) }
    }
}
