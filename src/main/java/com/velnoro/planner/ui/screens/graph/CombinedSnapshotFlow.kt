/*
 * Builds a GraphScreenUiState from an array of independent flows by combining their latest values
 * and reading each one by position. Collecting it starts collecting every source flow, and a new
 * state is emitted whenever any one of them emits.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

class CombinedSnapshotFlow(private val flows: Array<Flow<*>>) : Flow<GraphScreenUiState> {
    override suspend fun collect(collector: FlowCollector<GraphScreenUiState>) {
        // combine emits nothing until every flow has emitted at least once, so one silent source
        // holds back all states. Slots 0 to 12 must follow the array order, an array shorter than
        // thirteen fails here, and extra flows are ignored.
        collector.emitAll(combine(*flows) { values ->
            // Values arrive in the order of the combined flows
            val folderNames = values[0] as List<String>
            val activeFilter = values[1] as SavedFilter?
            val savedFilterJson = values[2] as String?
            val availableFilters = values[3] as List<SavedFilter>
            val foldersDetailed = values[4] as List<SourceInfo>
            val discoveredFolders = values[5] as List<DiscoveredFolderItem>
            // Only activeFilter, savedFilterJson, isGuest, sortMode, searchQuery and nodeToExtract
            // are cast as nullable; a null in any other slot makes its cast throw.
            val isGuest = values[6] as Boolean?
            val bootstrapLoading = values[7] as Boolean
            val allTags = values[8] as List<DiscoveredTagItem>
            val sortMode = values[9] as String?
            val searchQuery = values[10] as String?
            val selectedTags = values[11] as Set<String>
            val nodeToExtract = values[12] as Tag?
            GraphScreenUiState(
                folderNames = folderNames,
                activeFilter = activeFilter,
                savedFilterJson = savedFilterJson,
                availableFilters = availableFilters,
                foldersDetailed = foldersDetailed,
                discoveredFolders = discoveredFolders,
                isGuest = isGuest,
                bootstrapLoading = bootstrapLoading,
                allTags = allTags,
                sortMode = sortMode,
                searchQuery = searchQuery,
                selectedTags = selectedTags,
                nodeToExtract = nodeToExtract
            )
        })
    }
}
