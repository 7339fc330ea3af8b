package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistLocalState
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that maps a Map<String, SharedPlaylistLocalState> emission to
 * Map<String, SharedPlaylistRole> by taking each value's role and passes the
 * result on to [collector].
 */
internal class RoleMapCollector(
    private val collector: FlowCollector<Map<String, SharedPlaylistRole>>,
) : FlowCollector<Map<String, SharedPlaylistLocalState>> {
    override suspend fun emit(value: Map<String, SharedPlaylistLocalState>) {
        // Keys are kept unchanged; an empty map yields an empty role map, so downstream still
        // receives an emission.
        val roles = value.mapValues { (_, v) -> v.role }
        collector.emit(roles)
    }
}
