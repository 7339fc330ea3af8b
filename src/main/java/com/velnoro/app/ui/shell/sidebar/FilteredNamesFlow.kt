/*
 * Lazy flow of key strings: each collection subscribes to upstream and sends every emitted list
 * through FilteredNamesCollector into the caller's collector.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredNamesFlow(private val upstream: Flow<List<SourceInfo>>) : Flow<List<String>> {
  override suspend fun collect(collector: FlowCollector<List<String>>) {
    upstream.collect(FilteredNamesCollector(collector))
  }
}
