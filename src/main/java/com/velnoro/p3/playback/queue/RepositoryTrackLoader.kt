/*
 * Loads tracks from the repository, using the single-ID lookup for one ID and the batch lookup
 * otherwise.
 */
package com.velnoro.p3.playback.queue

import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2

class RepositoryTrackLoader(private val trackRepository: TagRepository) : TrackLoader {
  override suspend fun loadTracks(trackIds: List<Long>): Map<Long, Track2> {
    // A missing single track yields an empty map.
    trackIds.singleOrNull()?.let { trackId ->
      return trackRepository.getTrackById(trackId)?.let { mapOf(trackId to it) } ?: emptyMap()
    }
    return trackRepository.getTracksByIds(trackIds)
  }
}
