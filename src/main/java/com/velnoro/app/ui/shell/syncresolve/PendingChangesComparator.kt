package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.SourceInfo

/** Orders sources by pending changes, most first. */
class PendingChangesComparator : Comparator<SourceInfo> {
    /**
     * Arguments are swapped so larger counts sort first, e.g. 5 before 2.
     */
    override fun compare(a: SourceInfo, b: SourceInfo): Int =
        compareValues(b.pendingChanges, a.pendingChanges)
}
