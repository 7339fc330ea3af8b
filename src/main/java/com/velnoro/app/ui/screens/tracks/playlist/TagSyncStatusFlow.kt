/*
 * Streams the sync state of a tag's source from the view model's sync service.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Emits the sync state for a given tag, or null if not applicable.
 */
class TagSyncStatusFlow(private val viewModel: PlaylistViewModel) {
    suspend fun create(
        collector: FlowCollector<SyncState?>,
        input: Tag?,
    ) {
        val tag = input
        val syncService = viewModel.syncService
        val flow =
            if (tag != null && syncService != null) {
                syncService
                    .syncStatuses()
                    .map { map -> map[tag.source] }
            } else {
                flowOf(null)
            }
        collector.emitAll(flow)
    }
}
