/*
 * Builds a segment tag from the lowercased group name, so High gives
 * resolve-duplicates-compact-segment-high and null ends in all.
 */
package com.velnoro.app.ui.shell.syncresolve

object ResolveDuplicatesCompactSegments {
    fun segmentFor(group: ResolveDuplicatesConfidenceGroup?): String =
        "resolve-duplicates-compact-segment-${group?.name?.lowercase() ?: "all"}"
}
