package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFeedOption
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.api.inbox.InboxFound
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.inbox.InboxFormat
import com.velnoro.p3.domain.inbox.InboxGroup
import com.velnoro.p3.domain.inbox.InboxRowMatch
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * User-facing text for the inbox.
 */
object InboxStrings {
    fun followingLabel(unread: Int): String = "Following ($unread)"

    /** Shows the count once there is one, else an invitation to follow. */
    fun followButtonLabel(unread: Int): String = if (unread > 0) followingLabel(unread) else "Follow…"

    /** The confirmation for unfollowing. */
    fun unfollowPrompt(name: String): String = "Unfollow $name?"

    /** The confirmation for removing. */
    fun removePrompt(name: String): String = "Remove $name?"

    /** Says what actually happens on unfollowing, and that the publisher sees it when named. */
    fun unfollowWarning(publisherName: String?): String = listOf(
        "Its arrivals you haven’t kept leave your Chorus feed. What you kept stays in your library.",
        publisherName?.let { "$it sees you unfollow. If you follow again, they may have to approve you first." },
    ).filterNotNull().joinToString(" ")

    /**
     * Any unknown kind, including an empty string, reads as "Feed".
     */
    fun kindLabel(kind: String): String = when (kind) {
        "label" -> "Label"
        "server" -> "Server"
        "artist" -> "Artist"
        "person" -> "Person"
        else -> "Feed"
    }

    fun inboxKindLabel(kind: String): String = InboxFormat.label(kind)

    /** The artist names, each joined to the next by its credit's join text or a comma. */
    fun artistCredits(entry: InboxEntry): String =
        entry.artists.mapIndexed { i, a -> a.name + if (i < entry.artists.lastIndex) (a.join ?: ", ") else "" }
            .joinToString("")

    /**
     * Short English month names, in calendar order; both date labels use them.
     */
    private val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    fun dayLabel(day: LocalDate, today: LocalDate): String = when {
        day == today -> "Today"
        // Only after the equality check, so a day equal to today never reads as "Yesterday".
        isYesterday(day, today) -> "Yesterday"
        else -> buildString {
            // Month.ordinal runs 0..11 in calendar order, so it indexes months directly: a date of
            // 5 March gives "5 Mar". The year is added only when it differs from today's, e.g. "5
            // Mar 2023" when today falls in another year.
            append(day.day).append(' ').append(months[day.month.ordinal])
            if (day.year != today.year) append(' ').append(day.year)
        }
    }

    /** The parts of the summary at the top of the feed: new count, follows, and when last checked. */
    fun newFollowSummary(model: InboxScreenModel, lastCheckedAtMs: Long?, nowMs: Long): List<String> =
        listOf("${model.newCount} new", "Following ${model.followingCount}", checkedLabel(lastCheckedAtMs, nowMs).replaceFirstChar { it.uppercase() })

    fun selectionNotice(count: Int): String = "$count selected. Keep or dismiss them from the right-click menu."

    /** The line under a feed row: who, its state, and where it comes from. */
    fun rowSubtitle(entry: InboxEntry, status: InboxRowStatus, group: InboxGroup?): String {
        // Falls back to the publisher when the credits are blank, including an entry with no
        // artists at all.
        val who = artistCredits(entry).ifBlank { entry.publisherName }
        val state = when (status) {
            InboxRowStatus.AlreadyYours -> alreadyOwnedLabel(entry, group?.owned.orEmpty())
            InboxRowStatus.MightBeYours -> "${releaseSummary(entry)} · Might be one you have"
            InboxRowStatus.Kept -> "Kept"
            else -> buildList {
                add(releaseSummary(entry))
                // The count of those already owned goes under a "new" row only when its group
                // holds more than one entry and some of them, not all, are new.
                if (group != null && group.newEntries.size in 1 until group.entries.size) add(alreadyYoursCount(group.entries.size - group.newEntries.size))
            }.joinToString(" · ")
        }
        val detail = when {
            // Only new and dismissed rows get a third part; for every other status it is null and
            // filterNotNull drops it.
            status == InboxRowStatus.New || status == InboxRowStatus.Dismissed -> when {
                // The release name tells you what a new track is a part of.
                entry.kind == "recording" && entry.album != null -> entry.album
                // Nothing playable here, but a copy can be bought.
                entry.tracks.none { it.media.isNotEmpty() } && entry.copies.any { it.role == "purchase" } ->
                    "listen and buy on ${entry.copies.first { it.role == "purchase" }.platform}"
                else -> entry.label ?: entry.publisherName.takeIf { it != who }
            }
            else -> null
        }
        // Parts are joined with " · " after nulls are dropped, e.g. "Artist · new release, 3
        // tracks · Label".
        return listOf(who, state, detail).filterNotNull().joinToString(" · ")
    }

    /** Says the entry is already in your collection, followed by the owned names if any. */
    fun alreadyOwnedLabel(entry: InboxEntry, owned: List<String>): String {
        // "All" is used only for a release with more than one track. Any other entry says
        // "Already".
        val count = if (entry.kind == "release" && entry.tracks.size > 1) "All in your collection"
        else "Already in your collection"
        // When the owned list is empty, ifEmpty gives null, so no trailing " · " is left.
        return listOfNotNull(count, owned.joinToString(", ").ifEmpty { null }).joinToString(" · ")
    }

    fun alreadyYoursCount(owned: Int): String = "$owned already yours"

    /** What kind of arrival the entry is. */
    fun releaseSummary(entry: InboxEntry): String =
        if (entry.kind == "release" && entry.tracks.size > 1) "new release, ${entry.tracks.size} tracks"
        else if (entry.kind == "release") "new release" else "new track"

    /** How a row matches your library. */
    fun matchLabel(match: InboxRowMatch): String = when (match) {
        is InboxRowMatch.Owned -> listOfNotNull("Yours", match.owners.firstOrNull()).joinToString(" · ")
        is InboxRowMatch.Matched -> "Might be one you have"
        is InboxRowMatch.Fresh -> "New"
    }

    fun keepCountLabel(keepable: Int): String = "Keep $keepable new…"

    /** The short status shown for a feed row. */
    fun statusLabel(entry: InboxEntry, status: InboxRowStatus, group: InboxGroup?): String = when (status) {
        InboxRowStatus.AlreadyYours -> alreadyOwnedLabel(entry, group?.owned.orEmpty())
        InboxRowStatus.MightBeYours -> "Might be one you have"
        InboxRowStatus.Kept -> "Kept"
        InboxRowStatus.Dismissed -> "Dismissed"
        // A count of 0, or a group of one entry, falls through to "New".
        InboxRowStatus.New -> group?.let { it.entries.size - it.newEntries.size }?.takeIf { it > 0 && group.entries.size > 1 }
            ?.let { alreadyYoursCount(it) } ?: "New"
    }

    /**
     * Minutes are not wrapped into hours: 3725 seconds gives "62:05". Seconds are padded to two
     * digits, so 65 gives "1:05". Null gives a dash.
     */
    fun durationLabel(seconds: Int?): String = seconds?.let { "${it / 60}:${(it % 60).toString().padStart(2, '0')}" } ?: "–"

    fun fromLabel(publisher: String): String = "From $publisher"

    /** The time since a moment, in minutes, hours, days or weeks; at least one minute. */
    fun ageLabel(arrivedAtMs: Long, nowMs: Long): String {
        // Whole minutes, rounded down and clamped at zero so an arrival stamped a little in the
        // future never shows a negative age.
        val minutes = ((nowMs - arrivedAtMs) / 60_000).coerceAtLeast(0)
        return when {
            // Under one minute still reads "1 min", never "0 min". Each later band divides the
            // minutes down, e.g. 150 minutes gives "2 h" and 3000 minutes gives "2 d".
            minutes < 60 -> "${minutes.coerceAtLeast(1)} min"
            minutes < 24 * 60 -> "${minutes / 60} h"
            minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)} d"
            else -> "${minutes / (7 * 24 * 60)} w"
        }
    }

    /** When the follows were last checked, or that they weren't yet. */
    fun checkedLabel(lastCheckedAtMs: Long?, nowMs: Long): String =
        if (lastCheckedAtMs == null) "not checked yet" else "checked ${ageLabel(lastCheckedAtMs, nowMs)} ago"

    /**
     * The singular wording is used for exactly one follow; zero reads "the 0 things you follow".
     */
    fun nothingNewMessage(followingCount: Int, lastCheckedAtMs: Long?, nowMs: Long): String {
        val counted = if (followingCount == 1) "the 1 thing you follow" else "the $followingCount things you follow"
        val checked = if (lastCheckedAtMs != null) " Checked ${ageLabel(lastCheckedAtMs, nowMs)} ago." else ""
        return "Nothing new from $counted.$checked"
    }

    // One line for all follows that couldn't be checked, worded by the first one's problem.
    fun followProblemMessage(problems: List<InboxFollow>): String? = problems.firstOrNull()?.let { p ->
        val stuck = if (problems.size == 1) "1 of the things you follow" else "${problems.size} of the things you follow"
        "Couldn’t check $stuck: ${serverProblemLabel(p.problem, p.problemHost)}"
    }

    fun serverProblemLabel(problem: String?, host: String?): String {
        // Stands in for a missing host, so the sentence still reads, e.g. "That server didn’t
        // answer".
        val server = host ?: "That server"
        return when (problem) {
            "nothing_to_follow" -> "$server has no music feed any more"
            "fediverse_accounts_only" -> "$server won’t let Tangle read it"
            else -> "$server didn’t answer"
        }
    }

    fun followStatusLabel(follow: InboxFollow, nowMs: Long): String {
        // A follow without a handle is named by its kind, e.g. "Artist · paused".
        val who = follow.handle?.let { "@$it" } ?: kindLabel(follow.kind)
        // Order matters: blocked or rejected states come before problems, and a problem row drops
        // the name. Pause comes before pending.
        return when {
            follow.followState == "blocked" -> "$who · Blocked by the publisher"
            follow.followState == "rejected" -> "$who · Declined"
            // Unlike the other cases, this line does not start with the name.
            follow.problem != null -> "Can’t check: ${serverProblemLabel(follow.problem, follow.problemHost)}"
            follow.paused -> "$who · paused"
            follow.followState == "pending" -> "$who · Waiting for approval"
            else -> "$who · ${checkedLabel(follow.lastCheckedAtMs, nowMs)}"
        }
    }

    /** Whether the publisher declined or blocked the follow. */
    fun isBlockedOrDeclined(follow: InboxFollow): Boolean =
        follow.followState == "rejected" || follow.followState == "blocked"

    /**
     * What a refused follow says, mapped from the server's error code.
     */
    fun followErrorMessage(error: String, host: String?): String {
        val server = host ?: "That server"
        // Any unlisted code, including an empty one, falls back to the no-answer message.
        return when (error) {
            "too_many_follows" -> "You follow as many things as Tangle can check. Unfollow something first."
            "invalid_address" -> "Paste a link, or a handle like @name@server.example."
            "fediverse_off" -> "Tangle can’t follow fediverse accounts yet. Try the artist’s website or Bandcamp page instead."
            "nothing_to_follow" -> "Nothing to follow here: no music feed or fediverse account on this page."
            "fediverse_accounts_only" -> "$server won’t let Tangle read this account. Try the artist’s website or Bandcamp page instead."
            "music_server" -> "That’s a music server. Connect it as a source to add your own music from it."
            else -> "$server didn’t answer. Check the address and try again."
        }
    }

    /** What a followable page turned out to be, with its counts. */
    fun foundSummary(found: InboxFound): String {
        val counts = listOfNotNull(
            found.artistCount?.let { if (it == 1) "1 artist" else "$it artists" },
            found.releaseCount?.let { if (it == 1) "1 release" else "$it releases" },
            found.trackCount?.let { if (it == 1) "1 track" else "$it tracks" },
            found.entryCount?.let { if (it == 1) "1 post" else "$it posts" },
        ).joinToString(", ")
        val who = found.handle?.let { "@$it" } ?: kindLabel(found.kind)
        // A page with no counts at all ends after the account label instead of leaving an empty
        // part.
        return listOfNotNull(who, found.accountLabel, counts.ifEmpty { null }).joinToString(" · ")
    }

    /** What following brings in, said before you follow. */
    fun newArrivalsNote(found: InboxFound): String {
        // Only the first non-null count is used, in the order releases, tracks, posts. So 3
        // releases and 40 tracks reads as "3 earlier ones"; with no counts the sentence is left
        // out.
        val earlier = found.releaseCount ?: found.trackCount ?: found.entryCount ?: 0
        return "New releases will arrive in your Chorus feed." +
            (if (earlier > 0) " Its $earlier earlier ones arrive too, to keep or dismiss." else "") +
            " Nothing is added to your library unless you keep it."
    }

    /** The button, grammatically. "Follow @name@host", "Follow Artist Name", reads as a sentence. */
    fun followActionLabel(name: String?): String = if (name.isNullOrBlank()) "Follow" else "Follow $name"

    /** The confirmation for turning something off. */
    fun turnOffPrompt(name: String): String = "Turn off $name?"

    /** Tells you that the followed side sees who follows it. */
    fun followNoticeFor(followeeName: String): String = "They’ll see $followeeName follow them."

    /** A handle on this server, with a stand-in name while it is blank. */
    fun handleLabel(handle: String, serverHost: String): String =
        "@${handle.ifBlank { "name" }}@$serverHost"

    /**
     * A null error also gets the fallback message, the same as an unknown code.
     */
    fun handleErrorMessage(error: String?): String = when (error) {
        "handle_taken" -> "That handle is taken. Try another."
        "invalid_handle" -> "Use up to 30 lowercase letters, numbers or _."
        "handle_already_set" -> "You already have a handle."
        "handles_off" -> "This Tangle server doesn’t offer fediverse handles yet."
        else -> "Couldn’t reach Tangle. Try again."
    }

    /**
     * The name of a feed format offered when following, RSS when it is none of the known ones.
     */
    fun feedFormatLabel(option: InboxFeedOption): String {
        val names = mapOf(
            "chorus" to "Music feed (Chorus)",
            "fediverse" to "Fediverse account",
            "json_feed" to "Feed (JSON Feed)",
            "atom" to "News feed (Atom)",
        )
        // Any format not in the map reads as RSS, even when the format is empty.
        return (names[option.format] ?: "News feed (RSS)") +
            if (option.recommended) " · recommended" else ""
    }

    /** What each format brings in. */
    fun feedFormatHint(option: InboxFeedOption): String = when (option.format) {
        "chorus" -> "Releases and tracks, playable."
        "fediverse" -> "New tracks as they’re posted, playable when public."
        else -> "Posts; music when a post has audio or links it."
    }

    /**
     * Where a web track saved to the library came from: the feed's name, its format and the day.
     * A source without `via_name` gets no line.
     */
    @OptIn(ExperimentalTime::class)
    fun viaLabel(
        sources: List<TrackSource>,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): String? {
        // Only web sources that carry "via_name" qualify, and the first of them in list order is
        // the one described.
        val row = sources.firstOrNull { it.source is Source.Web && it.getMetadataWithKey("via_name") != null }
            ?: return null
        // The same key was already checked on the row found above; this line only unwraps the
        // name.
        val name = row.getMetadataWithKey("via_name") ?: return null
        val kind = when (row.getMetadataWithKey("via_format")) {
            "chorus" -> "Chorus feed"
            "json_feed" -> "JSON Feed"
            "atom" -> "Atom feed"
            "fediverse" -> "fediverse"
            else -> "RSS feed"
        }
        // "via_at" is read as epoch milliseconds and shown as a day in the given zone, without the
        // year. A value that doesn't parse as a number drops the date and keeps the rest of the
        // line.
        val date = row.getMetadataWithKey("via_at")?.toLongOrNull()
            ?.let { Instant.fromEpochMilliseconds(it).toLocalDateTime(zone).date }
            ?.let { "${it.day} ${months[it.month.ordinal]}" }
        return "$name ($kind)" + (date?.let { ", $it" } ?: "")
    }

    /**
     * How a web track plays: streamed free, from the publisher's page, or from a shop.
     * Null for sources that aren't web ones.
     */
    fun sourceAccessLabel(row: TrackSource): String? {
        if (row.source !is Source.Web) return null
        return when {
            // The order of these checks decides the label: a direct audio URL wins even when
            // "via_name" is also present.
            row.getMetadataWithKey("web_audio_url") != null -> "streams free"
            row.getMetadataWithKey("via_name") != null -> "publisher’s page"
            else -> "shop"
        }
    }
}
