package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Emits nothing until every source has emitted once, and then again whenever any source emits.
 * Output keeps the order of the given flows.
 */
class CombinedFolderFlow(private val flows: Array<Flow<List<LibraryFolder>>>) : Flow<List<LibraryFolder>> {
    override suspend fun collect(collector: FlowCollector<List<LibraryFolder>>) {
        // Merges the latest folder list of every source into one list
        collector.emitAll(combine(*flows) { lists -> lists.toList().flatten() })
    }
}
