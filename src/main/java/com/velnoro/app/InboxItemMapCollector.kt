/*
 * Converts each library playback snapshot into an InboxPlayback and emits it straight to the
 * wrapped downstream collector, with no buffering or filtering.
 */
package com.velnoro.app

import com.velnoro.playback.ui.screens.tracks.table.LibraryPlaybackSnapshot
import com.velnoro.app.ui.shell.inbox.InboxPlayback
import kotlinx.coroutines.flow.FlowCollector

class InboxItemMapCollector(
    private val collector: FlowCollector<InboxPlayback>,
) : FlowCollector<LibraryPlaybackSnapshot> {
    override suspend fun emit(value: LibraryPlaybackSnapshot) {
        // The arguments are positional, so their order must match the order of InboxPlayback's
        // constructor parameters.
        collector.emit(
            InboxPlayback(
                value.trackId,
                value.isPlaybackOpen,
                value.isPlaying,
                value.isLoading,
            ),
        )
    }
}
