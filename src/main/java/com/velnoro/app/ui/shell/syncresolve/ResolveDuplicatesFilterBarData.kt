/*
 * Per-confidence counts for the duplicates filter bar, plus an optional selected group.
 */
package com.velnoro.app.ui.shell.syncresolve

data class ResolveDuplicatesFilterBarData(
    val highConfidenceCount: Int,
    val mediumConfidenceCount: Int,
    val lowConfidenceCount: Int,
    val selectedGroup: ResolveDuplicatesConfidenceGroup?,
)
