/*
 * Unwraps each ShellSidebarVisibleSources emission to its infos list and forwards that list to the
 * downstream collector.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class SourceListCollector(
    private val downstream: FlowCollector<List<SourceInfo>>
) : FlowCollector<ShellSidebarVisibleSources> {
  override suspend fun emit(value: ShellSidebarVisibleSources) {
    downstream.emit(value.infos)
  }
}
