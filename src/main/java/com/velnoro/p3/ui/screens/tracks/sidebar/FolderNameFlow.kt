package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each source list to the sidebar's name keys. */
class FolderNameFlow(
    private val source: Flow<List<SourceInfo>>,
) : Flow<List<String>> {
    /**
     * Cold flow: every collection starts its own collection of the source flow.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Runs for as long as the source emits.
        source.collect(FolderNameCollector(collector))
    }
}
