@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/** Combines the folder flows and emits their latest lists joined into one list. */
class FolderListFlow(
    private val flows: Array<Flow<List<LibraryFolder>>>,
) : Flow<List<LibraryFolder>> {
    override suspend fun collect(collector: FlowCollector<List<LibraryFolder>>) {
        // Each emission joins the latest list from every flow in array order, and nothing is
        // emitted until every flow has produced at least one list.
        collector.combineInternal(flows, FolderSourceProvider(flows), FlattenFoldersLambda())
    }
}
