package com.velnoro.p3.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import com.velnoro.p3.domain.core.LibraryEntry
import com.velnoro.p3.domain.core.PagingStats
import kotlin.math.pow
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Duration in seconds as `mm:ss` (or `h:mm:ss` at ≥1h). */
internal fun formatDuration(seconds: Int): String {
    // Hours are not wrapped at 24; 90061 seconds gives "25:01:01".
    val hrs = seconds / 3600
    val min = (seconds % 3600) / 60
    val sec = seconds % 60
    val minStr = min.toString().padStart(2, '0')
    val secStr = sec.toString().padStart(2, '0')
    return if (hrs > 0) "$hrs:$minStr:$secStr" else "$minStr:$secStr"
}

/** Negative inputs clamp to 0; non-negative values get dot thousand separators. */
internal fun formatCount(value: Long): String =
    value.coerceAtLeast(0L).toString().reversed().chunked(3).joinToString(".").reversed()

/**
 * Goes through Long, so the same negative clamp applies.
 */
internal fun formatCountInt(value: Int): String = formatCount(value.toLong())

/** "N tracks, H hr M min" / singular "1 track"; duration omitted when under a minute. */
internal fun formatTrackSummary(paging: PagingStats): String {
    val trackStr = if (paging.trackCount == 1L) "1 track" else "${paging.trackCount} tracks"
    val hrs = paging.durationSeconds / 3600
    val min = (paging.durationSeconds % 3600) / 60
    // Only the sub-minute check drops the duration; 3600 seconds gives "N tracks, 1 hr 0 min".
    return if (hrs == 0L && min == 0L) trackStr else "$trackStr, ${hrs} hr ${min} min"
}

/** Duration as "H hr M min" / "M min"; non-positive returns empty. */
internal fun formatDurationMinutes(seconds: Long): String {
    if (seconds <= 0L) return ""
    val hrs = seconds / 3600
    val min = (seconds % 3600) / 60
    return if (hrs > 0L) "$hrs hr ${min} min" else "$min min"
}

/** Seconds as "m:ss" under an hour, "Hh Mm" under a day, else "Dd Hh"; null → em-dash. */
internal fun formatElapsed(durationSeconds: Long?): String {
    if (durationSeconds == null) return "—"
    // Negative values are clamped to zero and display as "0:00".
    val seconds = durationSeconds.coerceAtLeast(0L)
    return when {
        // Minutes are not padded, so 125 seconds gives "2:05".
        seconds < 3600L -> "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
        seconds < 86_400L -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
        else -> "${seconds / 86_400}d ${(seconds % 86_400) / 3600}h"
    }
}

internal fun formatTagCount(entry: LibraryEntry): String {
    val tags = entry.tagCount
    val noun = if (tags == 1) "tag" else "tags"
    return "$tags $noun"
}

/** Clickable without ripple or hover indication. */
internal fun Modifier.clickableNoIndication(onClick: () -> Unit): Modifier = composed {
    // Remembered so the same source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = remember(onClick) { { onClick() } },
    )
}

/** `YYYY/MM/DD - HH:mm`. */
internal fun formatDateTime(epochMillis: Long): String = runCatching {
    val instant = Instant.fromEpochMilliseconds(epochMillis)
    val dateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    "${dateTime.year.toString().padStart(4, '0')}/" +
        "${dateTime.monthNumber.toString().padStart(2, '0')}/" +
        "${dateTime.dayOfMonth.toString().padStart(2, '0')} - " +
        "${dateTime.hour.toString().padStart(2, '0')}:" +
        "${dateTime.minute.toString().padStart(2, '0')}"
}.getOrDefault("—")

/** Bytes as B/KB/MB/… (decimal, one truncated decimal place). Negative input → em-dash sentinel. */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 0) return "—"
    if (bytes < 1000.0) return "$bytes B"
    // Picks the exponent from the base-1000 logarithm; 1,500,000 gives 2, so the unit is M.
    val exp = (Math.log(bytes.toDouble()) / Math.log(1000.0)).toInt()
    // Exponents beyond six are capped at the E label even though the value is not rescaled.
    val unit = "KMGTPE".getOrNull(exp - 1) ?: 'E'
    val value = bytes / 1000.0.pow(exp)
    // Truncates rather than rounds: 1,999,999 bytes gives 1.9 MB.
    val rounded = (value * 10.0).toInt() / 10.0
    // Whole values drop the ".0", so 2,000,000 bytes shows as "2 MB".
    val display = if (Math.abs(rounded - rounded.toInt()) < 1e-9) rounded.toInt().toString() else rounded.toString()
    return "$display ${unit}B"
}
