package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.LibrarySchema
import com.velnoro.p3.data.room.entities.ArtistEntity
import kotlinx.coroutines.flow.Flow

/** The artists of the library's tracks (merged-away tracks left out), by name. */
class ArtistDao(private val db: LibraryDatabase) {
    fun getAllArtists(): Flow<List<ArtistEntity>> = db.observe(LibrarySchema.TRACKS) {
        countLines(db.query("SELECT artists FROM tracks WHERE merged_into_id IS NULL") { it.getString(1) })
            .entries.sortedBy { it.key.lowercase() }
            .map { ArtistEntity(name = it.key, trackCount = it.value) }
    }
}

/** How many of [values] hold each line (a stored list holds one name a line); blank lines left out. */
internal fun countLines(values: List<String?>): Map<String, Int> {
    val counts = LinkedHashMap<String, Int>()
    values.forEach { value ->
        value.orEmpty().lines().map(String::trim).filter(String::isNotEmpty).distinct()
            .forEach { counts[it] = (counts[it] ?: 0) + 1 }
    }
    return counts
}
