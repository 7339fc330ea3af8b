/*
 * Emits the library folders of all given sources, read from the controller's tag repository, as
 * one flat list that updates whenever any source's folders change.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.Source
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class SourcesToLibraryFoldersTransform(private val controller: ShellSidebarController) {
  suspend operator fun invoke(
      collector: FlowCollector<List<LibraryFolder>>,
      sources: List<Source>
  ) {
    // With no sources, combine would emit nothing, so an empty list is emitted instead; otherwise
    // output waits until every source has emitted once.
    collector.emitAll(
        if (sources.isEmpty()) flowOf(emptyList())
        else
            // combine every source's folders into one flat list
            combine(
                sources.map { source -> controller.tagRepository.observeLibraryFolders(source) }
            ) { sourceFolders ->
              sourceFolders.toList().flatten()
            }
    )
  }
}
