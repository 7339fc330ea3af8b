/*
 * Replaces a null upstream list with an empty list and passes non-null lists through unchanged.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.SourceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class EmptyListDefaultCollector(private val downstream: FlowCollector<List<SourceInfo>>) :
    FlowCollector<List<SourceInfo>?> {
  override suspend fun emit(value: List<SourceInfo>?) {
    when (value) {
      // Because of this branch, the downstream collector never receives null.
      null -> downstream.emit(emptyList())
      else -> downstream.emit(value)
    }
  }
}
