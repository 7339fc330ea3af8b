package com.velnoro.p3.api.billing

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Membership dates as the account pages show them, and the billing server's error texts. */
object BillingDates {
    private val dateFormat = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)

    /** An ISO instant such as 2026-03-01T00:00:00Z as "Mar 1, 2026" in local time; null when blank or unreadable. */
    fun formatDate(raw: String?): String? = raw?.takeIf { it.isNotBlank() }
        ?.let { runCatching { Instant.parse(it.trim()) }.getOrNull() }
        ?.let { dateFormat.format(it.atZone(ZoneId.systemDefault())) }

    fun describePeriodEnd(value: String?): String? = formatDate(value)?.let { "Renews $it" }

    fun describeCancellation(periodEnd: String?): String =
        formatDate(periodEnd)?.let { "Ends $it" } ?: "Ends at the end of this period"

    fun cancelNotice(periodEnd: String?): String =
        "Your membership won’t renew. You keep its perks until ${formatDate(periodEnd) ?: "the end of this period"}."

    fun alreadySubscribedMessage(interval: String?): String =
        "You already have ${interval?.takeIf { it.isNotBlank() }?.let { "a $it" } ?: "a"} membership. Sign in to use it."

    fun messageFor(errorCode: String?): String = when (errorCode) {
        "already_subscribed" -> alreadySubscribedMessage(null)
        "not_found" -> "This code doesn’t exist. Check it and try again."
        else -> defaultErrorMessage()
    }

    fun defaultErrorMessage(): String = "Something went wrong with billing. Try again."
}
