package com.velnoro.app.ui.shell.settings

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

private val MONTH_NAMES: List<String> = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

/**
 * Renders a backup-entry timestamp as a user-facing `Created <Month> <D>, <Y> at <H>:<MM> <AM/PM>`
 * label in the given time zone (the system zone by default).
 */
fun formatCreatedLabel(createdAt: Instant, zone: TimeZone = TimeZone.currentSystemDefault()): String {
    val local = createdAt.toLocalDateTime(zone)
    // monthNumber runs from 1 to 12, so subtracting 1 indexes the list; "Unknown" is only a
    // fallback for an index outside it.
    val monthName = MONTH_NAMES.getOrNull(local.monthNumber - 1) ?: "Unknown"
    // Converts to 12-hour time: hour 0 shows as 12 AM, 12 stays 12 PM, and 15 becomes 3 PM.
    val twelveHour = when {
        local.hour == 0 -> 12
        local.hour > 12 -> local.hour - 12
        else -> local.hour
    }
    // Pads the minute to two digits, so 9:05 does not print as 9:5.
    val minute = local.minute.toString().padStart(2, '0')
    val amPm = if (local.hour >= 12) "PM" else "AM"
    return "Created $monthName ${local.dayOfMonth}, ${local.year} at $twelveHour:$minute $amPm"
}
