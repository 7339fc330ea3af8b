/*
 * Concatenates the folder lists in array order into one new list and emits it. Duplicates are
 * kept, and all-empty input emits an empty list.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.LibraryFolder
import kotlinx.coroutines.flow.FlowCollector

internal class FolderListMergeLambda {
    suspend fun invokeMerge(collector: FlowCollector<List<LibraryFolder>>, values: Array<List<LibraryFolder>>) {
        val merged = ArrayList<LibraryFolder>()
        for (value in values) {
            merged.addAll(value)
        }
        collector.emit(merged)
    }
}
