package com.velnoro.p3.domain.repository

import com.velnoro.p3.data.library.OffsetPagingSource
import com.velnoro.p3.domain.core.Loadable
import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.filtering.FilterQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** The library's tracks as the tracks table reads them: one paged read per query. */
class TrackRepository(private val tags: TagRepository) {
    /**
     * Opens a paged read of the tracks [query] finds, in its order. The total is worked out in
     * [scope] beside the pages; the stats count the tracks and their length.
     */
    fun openRead(query: FilterQuery, scope: CoroutineScope): Loadable<Track2> {
        val total = MutableStateFlow<Long?>(null)
        val durations = MutableStateFlow<Long?>(null)
        // Counted as the read opens and again each time its pages are read anew (the tracks changed).
        val count = {
            scope.launch {
                val ids = tags.getAllTrackIdsForQuery(query).getOrNull() ?: return@launch
                total.value = ids.size.toLong()
                durations.value = ids.chunked(500).sumOf { chunk ->
                    tags.getTracksByIds(chunk).values.sumOf { (it.info.durationSeconds ?: 0).toLong() }
                }
            }
            Unit
        }
        count()
        val stats = combine(total, durations) { tracks, seconds -> seconds?.let { PagingStats(trackCount = tracks ?: 0, durationSeconds = it) } }.filterNotNull()
        return OffsetPagingSource.loadable(total, stats, onReload = count) { offset, limit ->
            tags.getTrackIdsPage(query, limit, offset).fold(
                ifLeft = { Result.failure(it) },
                ifRight = { ids -> tags.getTracksByIds(ids).let { tracks -> Result.success(ids.mapNotNull(tracks::get)) } },
            )
        }
    }
}
