/*
 * Supplies queue track IDs in batches, starting at a cursor position.
 */
package com.velnoro.p3.playback.queue

interface TrackIdSource {
  suspend fun fetchTrackIds(cursor: Int, batchSize: Int): List<Long>
}
