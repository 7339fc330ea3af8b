/*
 * Gathers the library folders of every distinct source in the given infos into one flat list. The
 * list updates whenever any single source's folders change.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class SourceFoldersFlow(
    private val viewModel: TrackListViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<LibraryFolder>>,
        sourceInfos: List<SourceInfo>
    ) {
        // Each source is observed once, keyed by its type and id
        val sources = sourceInfos
            .map { it.source }
            .distinctBy { it.type to it.id }

        // Folders are concatenated in source order, so sources A then B give A's folders followed
        // by B's.
        val foldersFlow: Flow<List<LibraryFolder>> = when {
            // combine over zero flows emits nothing, so an empty source list gets one explicit
            // empty result instead.
            sources.isEmpty() -> flowOf(emptyList<LibraryFolder>())
            else -> combine(sources.map { source ->
                viewModel.libraryRepository.observeLibraryFolders(source)
            }) { folderLists ->
                folderLists.flatMap { it }
            }
        }

        collector.emitAll(foldersFlow)
    }
}
