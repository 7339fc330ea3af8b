package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistLocalState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of Map<String, SharedPlaylistLocalState> → Map<String, SharedPlaylistRole>,
 * mapping each value of every emission from [source] to its role.
 */
internal class RoleMapFlow(
    private val source: Flow<Map<String, SharedPlaylistLocalState>>,
) : Flow<Map<String, SharedPlaylistRole>> {
    /**
     * Cold flow: each collect subscribes to source anew, and values are mapped one emission at a
     * time in source order.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, SharedPlaylistRole>>) {
        source.collect(RoleMapCollector(collector))
    }
}
