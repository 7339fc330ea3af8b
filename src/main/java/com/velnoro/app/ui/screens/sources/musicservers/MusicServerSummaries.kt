package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.domain.core.PlatformListKinds.PlatformListKindDefaults
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Track2
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Derives [MusicServerCounts] for [source] from [tracks].
 *
 * Each track is classed by its sources other than [source]: at least one non-Tangle
 * source, only Tangle sources, or none at all. The tags owned by [source] are checked
 * for the `opensubsonic-collection` and `opensubsonic-favorites` lists, and the distinct
 * ids of its playlist-kind tags are counted.
 */
fun summarize(source: Source.OpenSubsonic, tracks: List<Track2>): MusicServerCounts {
    var imported = 0
    var exported = 0
    var availableInOtherSources = 0
    var favoriteTracks = 0
    var collectionOnlyTracks = 0
    // Distinct ids of this server's playlist-kind tags across all tracks.
    val ownFavoriteKeys = LinkedHashSet<String>()
    var playlistsShared = 0
    for (track in tracks) {
        // Sources are compared against the whole server value, so another entry for the same
        // server counts as this server and never makes a track imported or available elsewhere.
        val importSources = track.sources.filter { it.source != source }
        val availableElsewhere = importSources.any { it.source !is Source.Tangle }
        when {
            availableElsewhere -> availableInOtherSources++
            importSources.isNotEmpty() -> imported++
            else -> exported++
        }
        val serverTags = track.tags.filter { it.source.source == source }
        val collectionRows = serverTags.filter { it.source.id == "opensubsonic-collection" }
        if (collectionRows.isNotEmpty()) {
            // This counts tracks holding the collection tag, not distinct playlists.
            playlistsShared++
        }
        if (serverTags.any { it.source.id == "opensubsonic-favorites" }) {
            favoriteTracks++
        }
        for (tag in serverTags
            .filter { it.platformListKind == PlatformListKindDefaults.playlist() }) {
            ownFavoriteKeys += tag.source.id
        }
        // The collection tag is the only tag this server holds for the track.
        if (collectionRows.isNotEmpty() && serverTags.size == 1) {
            collectionOnlyTracks++
        }
    }
    return MusicServerCounts(
        playlistsShared,
        favoriteTracks,
        ownFavoriteKeys.size,
        collectionOnlyTracks,
        exported,
        availableInOtherSources,
        imported,
    )
}

/** "just now / N minutes ago / N hours ago / N days ago" for the time from [then] to [now]. */
fun timeSince(now: Instant, then: Instant): String {
    val delta = now - then
    // A then after now gives a negative delta, which is clamped so it reads as "just now".
    val minutes = delta.inWholeMinutes.coerceAtLeast(0)
    // Hours and days are not clamped; if minutes is zero they are never reached, and otherwise
    // they are non-negative too.
    val hours = delta.inWholeHours
    val days = delta.inWholeDays
    return when {
        minutes < 1 -> "just now"
        hours < 1 -> "${minutes.pluralize("minute")} ago"
        days < 1 -> "${hours.pluralize("hour")} ago"
        else -> "${days.pluralize("day")} ago"
    }
}

/**
 * Only exactly one takes the singular, so 0 gives "0 minutes" and 2 gives "2 hours".
 */
fun Long.pluralize(unit: String) = "$this ${if (this == 1L) unit else "${unit}s"}"

fun Int.pluralize(unit: String) = toLong().pluralize(unit)

/** The current time from the system clock. */
fun now(): Instant = Clock.System.now()
