/*
 * Fetches one page of track ids from a TrackIdSource, starting at index, with the page size taken
 * from the queue order.
 */
package com.velnoro.p3.playback.queue

import kotlinx.coroutines.CoroutineScope

internal class FetchPageLambda(
    private val source: TrackIdSource,
    private val index: Int,
    private val order: QueueOrder,
) {
    suspend fun invokeOnScope(scope: CoroutineScope): List<Long> =
        source.fetchTrackIds(index, order.pageSize)
}
