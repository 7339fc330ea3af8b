/*
 * Loads tracks by ID, and by default is always ready and returns refreshed tracks unchanged.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.p3.domain.core.Track2

interface TrackLoader {
  suspend fun loadTracks(trackIds: List<Long>): Map<Long, Track2>

  fun isReady(): Boolean = true

  suspend fun refreshTrack(track: Track2): Track2 = track
}
