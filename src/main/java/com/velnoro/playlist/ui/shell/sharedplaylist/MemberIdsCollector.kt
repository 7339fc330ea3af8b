package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistLocalState
import kotlinx.coroutines.flow.FlowCollector

class MemberIdsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val viewModel: SharedPlaylistDialogViewModel,
) : FlowCollector<Map<String, SharedPlaylistLocalState>> {
    /**
     * Keys come from viewModel.sharedKey on each state, not from the map's keys. States sharing a
     * key collapse to one entry, and an empty map emits an empty set.
     */
    override suspend fun emit(value: Map<String, SharedPlaylistLocalState>) =
        collector.emit(value.values.mapTo(mutableSetOf(), viewModel::sharedKey))
}
