/*
 * Exposes the infos of each ShellSidebarVisibleSources emission as a list flow, and collects
 * upstream only when this flow is collected.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SourceListFlow(private val upstream: Flow<ShellSidebarVisibleSources>) :
    Flow<List<SourceInfo>> {
  override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) {
    upstream.collect(SourceListCollector(collector))
  }
}
