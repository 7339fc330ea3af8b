/*
 * Exposes a flow of library playback snapshots as a Flow of InboxPlayback, mapping each snapshot
 * as it arrives.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.inbox.InboxPlayback
import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InboxItemFlow(
    private val source: Flow<LibraryPlaybackSnapshot>,
) : Flow<InboxPlayback> {
    override suspend fun collect(collector: FlowCollector<InboxPlayback>) {
        // Each collect call builds a new mapping collector, so separate collections share no
        // state.
        source.collect(InboxItemMapCollector(collector))
    }
}
