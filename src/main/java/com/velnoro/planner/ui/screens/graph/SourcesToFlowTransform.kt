package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SourcesToFlowTransform(private val viewModel: GraphViewModel) {
    /**
     * Sources repeated under the same type and id are observed only once, so their folders are not
     * duplicated in the merged list.
     */
    suspend fun create(collector: FlowCollector<List<LibraryFolder>>, value: List<SourceInfo>) {
        // 1. Extract unique sources
        val uniqueSources =
            value.map { it.source }.distinctBy { it.type to it.id }

        // 2. Map sources to an array of folder flows
        val sourceFlows = if (uniqueSources.isNotEmpty()) {
            uniqueSources.map { viewModel.trackRepository.observeLibraryFolders(it) }
                .toTypedArray()
        } else {
            // Combining an empty array never emits. The null branch leads to a single empty list,
            // so collectors still get a value.
            null
        }

        // 3. Combine the folder flows into a single flow
        val folderFlow: Flow<List<LibraryFolder>> = if (sourceFlows == null) {
            // One empty emission, so downstream combines are not blocked while no sources exist.
            flowOf(emptyList())
        } else {
            CombinedFolderFlow(sourceFlows)
        }

        // 4. Emit everything from the combined flow
        collector.emitAll(folderFlow)
    }
}
