// combineInternal is internal to kotlinx.coroutines.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * Combines the latest lists of [sources] into one flattened list.
 */
class CombinedFoldersFlow(
    private val sources: Array<Flow<List<LibraryFolder>>>,
) : Flow<List<LibraryFolder>> {
    override suspend fun collect(collector: FlowCollector<List<LibraryFolder>>) {
        // No list is emitted until every source has emitted at least once; after that, each new
        // list from any source re-flattens the latest lists of all sources.
        collector.combineInternal(sources, FoldersArrayFactory(sources), FlattenFoldersTransform())
    }
}
