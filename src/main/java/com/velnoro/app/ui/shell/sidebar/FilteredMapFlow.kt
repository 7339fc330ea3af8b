/*
 * Wraps a map flow so that each collection sends the source's emissions through a
 * FilterMapCollector around the caller's collector.
 */
package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredMapFlow(private val source: Flow<Map<String, Boolean>>) :
    Flow<Map<String, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Boolean>>) {
        source.collect(FilterMapCollector(collector))
    }
}
