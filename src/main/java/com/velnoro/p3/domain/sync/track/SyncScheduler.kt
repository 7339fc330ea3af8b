package com.velnoro.p3.domain.sync.track

import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.sync.SyncService

/**
 * Brings one track up to date when it is played or asked for: each of its sources that can
 * (a folder whose file changed, for one) reads the track again and writes it to the library.
 */
class SyncScheduler(private val services: SyncService) {
    /** True when a source had something new for the track. */
    suspend fun sync(track: Track2): Boolean =
        track.sources.fold(false) { changed, source -> services.refreshTrack(track, source) || changed }

    suspend fun sync(track: Track): Boolean = sync(track.track)

    suspend fun scheduleSync(track: Track2): Boolean = sync(track)
}
