/*
 * Chooses which sources to list, dropping Tangle sources and any source whose key maps to true.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.filtering.SourceKeys

private class SourceInfoFilter {
    fun filterVisibleSources(
        sources: List<SourceInfo>?,
        sourceEnabledMap: Map<String, Boolean>?,
        timestamp: Long,
    ): List<SourceInfo>? {
        if (sources == null) return null
        // Null sources give null, a missing map gives an empty list, and a key absent from the map
        // keeps its source.
        if (sourceEnabledMap == null) return emptyList()
        return sources.filter { info ->
            info.source !is Source.Tangle &&
                sourceEnabledMap[SourceKeys.keyOf(info.source)] != true
        }
    }
}
