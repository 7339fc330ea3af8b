package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.TrackColorEntity
import kotlinx.coroutines.flow.Flow

/** The colours that the library's tracks carry. */
class TrackColorDao(private val db: LibraryDatabase) {
    /** At most [limit] colours, the most used first. */
    fun observeTopColors(limit: Int): Flow<List<TrackColorEntity>> = db.observe(LibrarySchema.TRACKS) {
        db.query(
            "SELECT color_id, MAX(color_name), COUNT(*) AS uses FROM tracks WHERE merged_into_id IS NULL " +
                "AND color_id IS NOT NULL GROUP BY color_id ORDER BY uses DESC, color_id LIMIT ?",
            limit,
        ) { TrackColorEntity(colorId = it.getInt(1), name = it.getString(2).orEmpty()) }
    }
}
