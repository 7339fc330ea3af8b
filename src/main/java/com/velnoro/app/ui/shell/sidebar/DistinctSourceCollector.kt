package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class DistinctSourceCollector(private val downstream: FlowCollector<List<Source>>) :
    FlowCollector<List<SourceInfo>> {
  /**
   * distinctBy keeps the first entry for each type and id pair and preserves the input order.
   */
  override suspend fun emit(value: List<SourceInfo>) {
    // a source is identified by its type together with its id
    downstream.emit(
        value.map<SourceInfo, Source> { info -> info.source }.distinctBy { it.type to it.id }
    )
  }
}
