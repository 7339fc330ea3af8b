/*
 * Passes each folder-name list from the wrapped flow through SourceKeys.normalize before emitting
 * it downstream.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.SourceKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FolderNamesFlow(private val flow: Flow<List<String>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Emits once per upstream list.
        flow.collect { collector.emit(SourceKeys.normalize(it)) }
    }
}
