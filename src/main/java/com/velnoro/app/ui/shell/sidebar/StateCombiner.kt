/*
 * Builds one ShellSidebarInput from the latest values of the combined flows and emits it. Values
 * arrive by position: slot 0 must hold a ShellSidebarVisibleSources, and slots 1 to 10 must hold
 * the types cast below. A non-generic mismatch throws ClassCastException when the input is built.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import kotlinx.coroutines.flow.FlowCollector

internal class StateCombiner {
    suspend fun combineStates(
        collector: FlowCollector<ShellSidebarInput>,
        values: Array<Any?>,
    ) {
        // Destructuring splits slot 0 into the visible sources and the flag saying whether they
        // have settled.
        val (visibleSources, visibleSourcesSettled) = values[0] as ShellSidebarVisibleSources
        // The casts to generic types are unchecked, so a list with the wrong element type fails
        // only later, when its elements are read.
        @Suppress("UNCHECKED_CAST")
        collector.emit(
            ShellSidebarInput(
                sourceInfos = visibleSources,
                sourcesSettled = visibleSourcesSettled,
                syncableSourceInfos = values[1] as List<SourceInfo>,
                allTags = values[2] as List<Tag>,
                expandedSourceNames = values[3] as Set<String>,
                expandedFolderIds = values[4] as Set<String>,
                allFolders = values[5] as List<LibraryFolder>,
                savedFilters = values[6] as List<SavedFilter>,
                filterSourceNames = values[7] as List<String>,
                hasAnyCaptureRecords = values[8] as Boolean,
                enableContentCapture = values[9] as Boolean,
                showHiddenLists = values[10] as Boolean,
                liveConnectedBySourceName = null,
            ),
        )
    }
}
