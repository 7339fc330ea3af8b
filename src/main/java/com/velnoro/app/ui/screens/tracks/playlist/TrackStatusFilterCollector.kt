/*
 * Forwards only non-null stats whose pending count is zero.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.PagingStats
import kotlinx.coroutines.flow.FlowCollector

class TrackStatusFilterCollector(
    private val collector: FlowCollector<PagingStats>,
) : FlowCollector<PagingStats?> {
    override suspend fun emit(value: PagingStats?) {
        // A null value or a pending count of 3 emits nothing, while a count of 0 passes through.
        if (value != null && value.pendingCount() == 0) collector.emit(value)
    }
}
