/*
 * Builds the Inbox screen models from one InboxItem: a tab's day or state sections filtered by a
 * search query, the empty-state copy and tab counts, one row model per entry, rows for the follow
 * list, and a detail model for a single entry. Both buildTabSections and buildDetail build their
 * rows through toRow, which derives a status from the entry's state, the already-owned id set and
 * the entry's group in groupsById. Time-based labels and day buckets take nowMs, and the day
 * buckets also take a zone, from the caller rather than reading the clock here.
 */
package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.inbox.FormatLabels
import com.velnoro.p3.domain.inbox.InboxGroup
import com.velnoro.p3.domain.inbox.InboxItem
import com.velnoro.p3.domain.inbox.InboxRowMatch
import com.velnoro.p3.domain.inbox.InboxUnavailable
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The whole Inbox screen model for one tab: the tab's sections filtered by [query],
 * the scoped empty / unavailable copy, the tab counts and the follow problem line.
 */
internal fun buildTabSections(
        item: InboxItem,
        tab: InboxTab,
        nowMs: Long,
        zone: TimeZone = TimeZone.currentSystemDefault(),
        query: String = "",
): InboxScreenModel {
    // The local calendar date of nowMs in zone; day labels and keptOnDay both compare against it.
    val today = localDateOf(zone, nowMs)
    val alreadyOwned = item.alreadyOwnedIds
    // Only new entries not already owned count towards newCount, as in countNewEntries, but owned
    // new entries still appear as rows in the New tab.
    val viable = item.entries.filter { it.state == "new" && it.id !in alreadyOwned }

    // Sections in reading order for the tab. New buckets arrivals under their local
    // day; Kept / Dismissed are one section sorted by state-change time.
    val rawSections =
        when (tab) {
            // New shows every "new" entry plus entries kept today, newest arrival first; groupBy
            // keeps first-seen key order, so days also come out newest first. For example,
            // arrivals at 10:00 and 09:00 today and 23:00 yesterday give a today section with two
            // rows, then a yesterday section with one.
            InboxTab.New ->
                item.entries
                    .filter { it.state == "new" || keptOnDay(today, zone, it) }
                    .sortedByDescending { it.arrivedAtMs }
                    .groupBy { localDateOf(zone, it.arrivedAtMs) }
                    .map { (day, rows) ->
                        InboxSection(
                                InboxStrings.dayLabel(day, today),
                                rows.map { toRow(it, item, nowMs, it.backCatalogue) },
                        )
                    }
            // Kept and Dismissed produce at most one section with a blank heading, or none when no
            // entry has that state.
            InboxTab.Kept -> stateSection(item, "kept", nowMs)
            InboxTab.Dismissed -> stateSection(item, "dismissed", nowMs)
        }

    // A blank or whitespace-only query leaves the sections untouched.
    val needle = query.trim().lowercase()
    val sections =
            if (needle.isEmpty()) rawSections
            else rawSections.mapNotNull { section ->
                val rows = section.rows.filter { row ->
                    row.title.lowercase().contains(needle) ||
                            row.artist.lowercase().contains(needle) ||
                            row.from.lowercase().contains(needle)
                }
                // Sections with no row matching the title, artist credits or publisher name are
                // dropped, so no heading is left without rows.
                if (rows.isEmpty()) null else section.copy(rows = rows)
            }

    // Scoped empty copy; an unavailable feed explains itself even when rows exist.
    val empty: InboxEmpty? =
            when {
                // The first true branch wins. Unavailable reasons come first, so they show even
                // over rows. Any visible section, or a feed not yet loaded, then suppresses the
                // copy, and the follow check comes before the per-tab messages.
                item.unavailable == InboxUnavailable.SignedOut -> InboxEmpty(
                        "Sign in to use your Chorus feed",
                        "Tangle checks what you follow for you, so your Chorus feed " +
                                "needs a Tangle account. Sign in from Settings, then follow " +
                                "artists, labels and feeds here.",
                        offersFollow = false
                )
                item.unavailable == InboxUnavailable.Unsupported -> InboxEmpty(
                        "Your Chorus feed isn’t available yet",
                        "This Tangle server doesn’t check follows yet. Your library isn’t " +
                                "affected.",
                        offersFollow = false
                )
                // sections has already been filtered by the query, so a query that hides every row
                // falls through to the follow or tab copy below, such as "All caught up".
                sections.isNotEmpty() -> null
                !item.isLoaded -> null
                // This is the only branch that sets offersFollow to true.
                item.follows.isEmpty() -> InboxEmpty(
                        "Follow the music you care about",
                        "Artists, labels and people you follow send their new music here. " +
                                "Nothing joins your library until you keep it.",
                        offersFollow = true
                )
                tab == InboxTab.New -> InboxEmpty(
                        "All caught up",
                        InboxStrings.nothingNewMessage(item.follows.size, item.checkedAtMs, nowMs),
                        offersFollow = false
                )
                tab == InboxTab.Kept -> InboxEmpty(
                        "Nothing kept yet",
                        "What you keep from your Chorus feed is listed here, and it’s " +
                                "in your library.",
                        offersFollow = false
                )
                else -> InboxEmpty(
                        "Nothing dismissed",
                        "What you dismiss waits here, in case you change your mind.",
                        offersFollow = false
                )
            }

    // Follow problems are only shown while the feed itself is available.
    val problemFollows =
            item.follows.filter { it.problem != null && !it.paused }
    // The counts use all entries, regardless of the tab or the query. loading is true only before
    // the first load, so a refresh over loaded data is not shown as loading.
    return InboxScreenModel(
            tab = tab,
            sections = sections,
            newCount = viable.size,
            keptCount = item.entries.count { it.state == "kept" },
            dismissedCount = item.entries.count { it.state == "dismissed" },
            followingCount = item.follows.size,
            problem = InboxStrings.followProblemMessage(problemFollows).takeIf { item.unavailable == null },
            empty = empty,
            loading = item.isLoading && !item.isLoaded,
            offline = item.isOffline
    )
}

/**
 * Rows are ordered by state-change time, falling back to arrival time when none is recorded. toRow
 * keeps its default backCatalogue of false here, so these rows show ages rather than years.
 */
private fun stateSection(item: InboxItem, state: String, nowMs: Long): List<InboxSection> {
    val rows =
            item.entries.filter { it.state == state }.sortedByDescending { it.stateChangedAtMs ?: it.arrivedAtMs }
    // Returning no section, rather than an empty one, lets the empty-state branches in
    // buildTabSections apply.
    if (rows.isEmpty()) return emptyList()
    return listOf(InboxSection("", rows.map { toRow(it, item, nowMs) }))
}

/** Number of new entries that are not already in the library. */
internal fun countNewEntries(item: InboxItem): Int =
        item.entries.count { it.state == "new" && it.id !in item.alreadyOwnedIds }

// ── Rows ────────────────────────────────────────────────────────────────────────

private fun localDateOf(zone: TimeZone, ms: Long): LocalDate =
        Instant.fromEpochMilliseconds(ms).toLocalDateTime(zone).date

/**
 * A kept entry with no state-change time is treated as kept today, so it stays in the New tab.
 */
private fun keptOnDay(today: LocalDate, zone: TimeZone, entry: InboxEntry): Boolean =
        entry.state == "kept" &&
                (entry.stateChangedAtMs?.let { localDateOf(zone, it) == today } ?: true)

/** Artwork precedence: the drop's own art, then the matched group's cover, then the follow's art. */
internal fun artworkFor(
        entry: InboxEntry,
        group: InboxGroup?,
        follow: InboxFollow?
): ImageItem? =
        imageFromUrl(entry.artworkUrl)
                ?: group?.artwork
                ?: imageFromUrl(follow?.artworkUrl)

/**
 * A null or blank URL gives null, so the elvis chain in artworkFor moves on to the next source.
 */
private fun imageFromUrl(url: String?): ImageItem? =
        url?.takeIf { it.isNotBlank() }?.let { ImageItem.RemoteUrlItem(it) }

internal fun toRow(
        entry: InboxEntry,
        item: InboxItem,
        nowMs: Long,
        backCatalogue: Boolean = false
): InboxRowModel {
    // The group is looked up by the entry id and is null when the entry has no matches.
    val group = item.groupsById[entry.id]
    val status =
            when {
                entry.state == "kept" -> InboxRowStatus.Kept
                entry.state == "dismissed" -> InboxRowStatus.Dismissed
                entry.id in item.alreadyOwnedIds -> InboxRowStatus.AlreadyYours
                group != null &&
                        group.matches.size == 1 &&
                        group.matches.single() is InboxRowMatch.Matched ->
                        InboxRowStatus.MightBeYours
                else -> InboxRowStatus.New
            }
    // Used only as the last artwork fallback; it is null when no follow has the entry's followId.
    val follow = item.follows.find { it.id == entry.followId }
    // Back-catalogue rows show release years instead of arrival ages.
    val arrived =
            if (backCatalogue) entry.releaseDate?.take(4).orEmpty()
            else InboxStrings.ageLabel(entry.arrivedAtMs, nowMs)
    // This is the same as arrived, except that a back-catalogue entry without a releaseDate gives
    // null here instead of an empty string. A releaseDate of "2019-04-12" gives "2019".
    val kind =
            if (backCatalogue) entry.releaseDate?.take(4)
            else InboxStrings.ageLabel(entry.arrivedAtMs, nowMs)
    // pageUrl falls back to the first copy's url. canPlay is true when any track has media.
    // keeping always starts false.
    return InboxRowModel(
            id = entry.id,
            title = entry.title,
            subtitle = InboxStrings.rowSubtitle(entry, status, group),
            artist = InboxStrings.artistCredits(entry),
            from = entry.publisherName,
            kindLabel = InboxStrings.releaseSummary(entry),
            arrivedLabel = arrived,
            statusLabel = InboxStrings.statusLabel(entry, status, group),
            formatLabel = FormatLabels.format(entry.format),
            ageLabel = kind,
            artwork = artworkFor(entry, group, follow),
            status = status,
            canPlay = entry.tracks.any { it.media.isNotEmpty() },
            pageUrl = entry.pageUrl ?: entry.copies.firstOrNull()?.url,
            keeping = false
    )
}

/**
 * Gives one row per follow, in the given order. hasProblem is also true for blocked or declined
 * follows, even when no problem is recorded.
 */
internal fun followRows(follows: List<InboxFollow>, nowMs: Long): List<FollowingRowModel> =
        follows.map { follow ->
            FollowingRowModel(
                    id = follow.id,
                    name = follow.name,
                    subtitle = InboxStrings.followStatusLabel(follow, nowMs),
                    formatLabel = FormatLabels.format(follow.format),
                    paused = follow.paused,
                    hasProblem = follow.problem != null || InboxStrings.isBlockedOrDeclined(follow),
                    pageUrl = follow.pageUrl ?: follow.address.takeIf {
                        // The address is used as the page link only when it is an http or https
                        // URL; any other address leaves pageUrl null when the follow has none of
                        // its own.
                        it.startsWith("https://") || it.startsWith("http://")
                    },
                    refusal =
                            when (follow.followState) {
                                "rejected" -> FollowRefusal.Declined
                                "blocked" -> FollowRefusal.Blocked
                                else -> null
                            },
                    seenBy =
                            follow.handle
                                    ?.takeIf { follow.followState == "pending" || follow.followState == "accepted" }
                                    ?.let { "@$it" }
            )
        }

/** True when [day] is the day before [today]. */
internal fun isYesterday(day: LocalDate, today: LocalDate): Boolean =
        today.toEpochDays() - day.toEpochDays() == 1L

// ── Details ────────────────────────────────────────────────────────────────────

internal fun buildDetail(
        entryId: String,
        item: InboxItem,
        nowMs: Long,
        compareRef: String?
): InboxDetailsModel? {
    // An id that is not among the entries gives null rather than an error.
    val entry = item.entries.find { it.id == entryId } ?: return null
    // The header goes through the same toRow call as the list, with the entry's own back-catalogue
    // flag, so its status and labels match the row the user tapped.
    val header = toRow(entry, item, nowMs, entry.backCatalogue)
    val group = item.groupsById[entryId]

    // A per-track list is built only for releases with more than one track; a single-track release
    // or a non-release entry gets an empty list.
    val tracks =
            if (entry.kind == "release" && entry.tracks.size > 1) {
                // Each track takes the state label of the group match with the same ref, or "New"
                // when there is none. unsure is true only for a Matched match.
                entry.tracks.map { track ->
                    val match = group?.matches?.find { it.ref == track.ref }
                    InboxDetailsTrack(
                            ref = track.ref,
                            number = track.number,
                            title = track.title,
                            state = match?.let { InboxStrings.matchLabel(it) } ?: "New",
                            unsure = match is InboxRowMatch.Matched
                    )
                }
            } else {
                // An empty track list is also what allows the single-match compareRef below.
                emptyList()
            }

    // A keep label is offered only for rows that are still New or MightBeYours; kept, dismissed
    // and already-owned rows get null.
    val keepLabel =
            if (header.status == InboxRowStatus.New || header.status == InboxRowStatus.MightBeYours) {
                val n = group?.count ?: 0
                // A count label needs a group with library sources and a positive count; a missing
                // group counts as 0, so the label is "Keep…".
                if (group != null && group.librarySources.isNotEmpty() && n > 0)
                        InboxStrings.keepCountLabel(n)
                else "Keep…"
            } else {
                null
            }

    // Compare against the match named by compareRef.
    val matches = group?.matches?.filterIsInstance<InboxRowMatch.Matched>().orEmpty()
    // A null compareRef, or one that names no Matched match, leaves compare null.
    val shown = matches.find { it.ref == compareRef }
    val compare =
            shown?.let { m ->
                InboxCompareModel(
                        ref = m.ref,
                        arrivalHeading = InboxStrings.fromLabel(entry.publisherName),
                        rows =
                                listOf(
                                        InboxCompareRow(
                                                "Artist",
                                                m.compare.inbox.artist,
                                                m.compare.library.artist
                                        ),
                                        InboxCompareRow(
                                                "Album",
                                                m.compare.inbox.album.orEmpty(),
                                                m.compare.library.album.orEmpty()
                                        ),
                                        InboxCompareRow(
                                                "Length",
                                                InboxStrings.durationLabel(m.compare.inbox.duration),
                                                InboxStrings.durationLabel(m.compare.library.duration)
                                        ),
                                        InboxCompareRow(
                                                "Where",
                                                m.compare.inbox.where,
                                                m.compare.library.where
                                        )
                                )
                )
            }

    // The raw entry is passed along with its row, and librarySources is empty when the entry has
    // no group.
    return InboxDetailsModel(
            row = header,
            entry = entry,
            keepLabel = keepLabel,
            tracks = tracks,
            compare = compare,
            // Only a single match, on an entry without a track list, names the library copy.
            compareRef =
                    matches.singleOrNull()?.ref?.takeIf { tracks.isEmpty() },
            librarySources = group?.librarySources.orEmpty()
    )
}
