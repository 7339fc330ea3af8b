/*
 * Exposes a flow of SourceInfo lists as a flow of Source lists by wrapping each downstream
 * collector in a DistinctSourceCollector.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DistinctSourceFlow(
    private val upstream: Flow<List<SourceInfo>>,
) : Flow<List<Source>> {
    override suspend fun collect(collector: FlowCollector<List<Source>>) {
        // A fresh wrapper is made on every collect, so separate collections share no state.
        upstream.collect(DistinctSourceCollector(collector))
    }
}
