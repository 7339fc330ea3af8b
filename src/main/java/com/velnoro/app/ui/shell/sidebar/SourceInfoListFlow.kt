/*
 * Flow over a nullable list stream, where collecting upstream through EmptyListDefaultCollector
 * turns each null emission into an empty list.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SourceInfoListFlow(private val upstream: Flow<List<SourceInfo>?>) :
    Flow<List<SourceInfo>> {
  override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) {
    upstream.collect(EmptyListDefaultCollector(collector))
  }
}
