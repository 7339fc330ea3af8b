/*
 * Concatenates the latest folder list from each combined source into one list and emits it.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.FlowCollector

internal class FlattenFoldersTransform : suspend (FlowCollector<List<LibraryFolder>>, Array<List<LibraryFolder>>) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<LibraryFolder>>,
        arrays: Array<List<LibraryFolder>>,
    ) {
        // Keeps array order and any duplicates.
        val combined = buildList {
            arrays.forEach { addAll(it) }
        }
        collector.emit(combined)
    }
}
