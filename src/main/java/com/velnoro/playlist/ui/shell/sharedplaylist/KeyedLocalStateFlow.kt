/*
 * Narrows a flow of keyed shared-playlist local states to one key's entry, emitting null when the
 * key is null or absent.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistLocalState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KeyedLocalStateFlow(
    private val source: Flow<Map<String, SharedPlaylistLocalState>>,
    private val key: String?,
) : Flow<SharedPlaylistLocalState?> {
    override suspend fun collect(collector: FlowCollector<SharedPlaylistLocalState?>) {
        // Emits once per source map, even when the keyed entry has not changed.
        source.collect { states -> collector.emit(key?.let(states::get)) }
    }
}
