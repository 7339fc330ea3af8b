/*
 * Maps each emitted SourceInfo list to sources, builds their string keys with SourceKeys, and
 * emits that key list downstream once for each upstream emission.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceInfoMapper
import com.velnoro.p3.domain.filtering.SourceKeys
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredNamesCollector(private val downstream: FlowCollector<List<String>>) :
    FlowCollector<List<SourceInfo>> {
  override suspend fun emit(value: List<SourceInfo>) {
    SourceInfoMapper.toSources(value).let { sources ->
      SourceKeys.keysOf(sources, true).let { downstream.emit(it) }
    }
  }
}
