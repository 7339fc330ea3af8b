/*
 * Serves as the combine transform for folder flows, joining the latest list from every source into
 * one list.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.FlowCollector

class FlattenFoldersLambda : suspend (
    FlowCollector<List<LibraryFolder>>,
    Array<List<LibraryFolder>>,
) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<LibraryFolder>>,
        values: Array<List<LibraryFolder>>,
    ) {
        collector.emit(
            buildList {
                // Order follows the array, then each list. Duplicates are kept, and empty sources
                // add nothing.
                values.forEach { addAll(it) }
            },
        )
    }
}
