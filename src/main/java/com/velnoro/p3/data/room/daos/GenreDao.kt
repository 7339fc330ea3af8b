package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.GenreEntity
import kotlinx.coroutines.flow.Flow

/** The genres of the library's tracks. */
class GenreDao(private val db: LibraryDatabase) {
    /** At most [limit] genres, the most used first. */
    fun observeTopGenres(limit: Int): Flow<List<GenreEntity>> = db.observe(LibrarySchema.TRACKS) {
        db.query(
            "SELECT genre, COUNT(*) AS uses FROM tracks WHERE merged_into_id IS NULL AND genre IS NOT NULL " +
                "AND genre <> '' GROUP BY genre ORDER BY uses DESC, genre COLLATE NOCASE LIMIT ?",
            limit,
        ) { GenreEntity(name = it.getString(1), trackCount = it.getInt(2)) }
    }
}
