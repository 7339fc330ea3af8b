/*
 * Builds the short count and duration labels shown for a list of tracks.
 */
package com.velnoro.p3.ui.screens.tracks.uimodel

internal fun formatTrackCount(count: Int, selected: Int): String {
    return if (selected > 0) "$selected track${if (selected == 1) "" else "s"} selected"
    else "$count track${if (count == 1) "" else "s"}"
}

internal fun formatDuration(totalSeconds: Int?): String {
    if (totalSeconds == null) return ""
    if (totalSeconds == 0) return "0s"
    // For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds, so "1h 2m 5s". Zero hours or
    // minutes are skipped but seconds are always kept, so 3600 gives "1h 0s".
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    val sb = StringBuilder()
    if (hours > 0) sb.append("${hours}h ")
    if (minutes > 0) sb.append("${minutes}m ")
    sb.append("${seconds}s")
    return sb.toString().trim()
}
