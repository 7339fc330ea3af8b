/*
 * Groups track counts and total durations in seconds for the source and linked sides, plus a
 * duplicates count.
 */
package com.velnoro.p3.ui.components.tagdetails

data class TagDetailsTrackStats(
    val sourceTrackCount: Int,
    val linkedTrackCount: Int,
    val sourceDurationSeconds: Long,
    val linkedDurationSeconds: Long,
    val duplicatesCount: Int
)
