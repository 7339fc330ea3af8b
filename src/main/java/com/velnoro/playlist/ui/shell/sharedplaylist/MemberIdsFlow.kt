package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistLocalState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits, for each map of local states from [flow], the set of keys of its states. */
class MemberIdsFlow(
    private val flow: Flow<Map<String, SharedPlaylistLocalState>>,
    private val viewModel: SharedPlaylistDialogViewModel,
) : Flow<Set<String>> {
    /**
     * Each collection starts a fresh collect on the upstream flow, so every collector gets its own
     * pass and emissions follow upstream one for one.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(MemberIdsCollector(collector, viewModel))
    }
}
