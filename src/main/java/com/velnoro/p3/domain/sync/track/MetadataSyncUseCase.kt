package com.velnoro.p3.domain.sync.track

import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.Track2

/**
 * Fills what the library doesn't know of a track (artists, BPM, key, release date, label,
 * length, comments) from what its sources know, when metadata sync is on. What the library
 * already holds is kept.
 */
class MetadataSyncUseCase(
    private val database: LibraryDatabase,
    private val preferences: PreferencesRepository,
) {
    /** True when the track got something new. */
    suspend fun sync(track: Track2): Boolean = database.io {
        if (!preferences.isMetadataSyncEnabled()) return@io false
        val dao = database.trackDao
        val current = dao.getById(track.id) ?: return@io false
        val sources = dao.getSourceTracks(track.id)
        fun <T> known(value: T?, read: (SourceTrackEntity) -> T?): T? =
            value ?: sources.firstNotNullOfOrNull(read)
        val filled = current.copy(
            artists = current.artists.ifBlank { sources.firstOrNull { it.artists.isNotBlank() }?.artists.orEmpty() },
            bpm = known(current.bpm) { it.bpm },
            musicalKey = known(current.musicalKey) { it.musicalKey },
            releaseDate = known(current.releaseDate) { it.releaseDate },
            label = known(current.label) { it.label },
            durationSeconds = known(current.durationSeconds) { it.durationSeconds },
            comments = known(current.comments) { it.comments },
        )
        if (filled == current) return@io false
        dao.update(filled)
        true
    }
}
