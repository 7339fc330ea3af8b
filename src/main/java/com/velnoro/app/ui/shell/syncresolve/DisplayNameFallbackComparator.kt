package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.SourceInfo

/** Breaks ties of the given comparator by display name. */
class DisplayNameFallbackComparator(
    private val comparator: Comparator<SourceInfo>
) : Comparator<SourceInfo> {
    override fun compare(a: SourceInfo, b: SourceInfo): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Only reached on a tie, so equal counts order by display name, ascending.
        return compareValues(a.source.displayName, b.source.displayName)
    }
}
