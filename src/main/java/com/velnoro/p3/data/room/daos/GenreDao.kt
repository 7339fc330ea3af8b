package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.GenreEntity
import kotlinx.coroutines.flow.Flow

/** The genres of the library's tracks. */
class GenreDao(private val db: LibraryDatabase) {
    /** At most [limit] genres, the most used first. */
    fun observeTopGenres(limit: Int): Flow<List<GenreEntity>> = db.observe(LibrarySchema.TRACKS) {
        countLines(db.query("SELECT genres FROM tracks WHERE merged_into_id IS NULL") { it.getString(1) })
            .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key.lowercase() })
            .take(limit)
            .map { GenreEntity(name = it.key, trackCount = it.value) }
    }
}
