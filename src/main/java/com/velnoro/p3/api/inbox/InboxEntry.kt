package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/**
 * One arrival in the user's Chorus feed, as the program's server keeps it: a release or a track
 * that something the user follows ([followId]) published. [state] is "new", "kept" or "dismissed";
 * times are epoch milliseconds. [format] is the feed format it came through ("chorus", "rss", ...).
 */
@Serializable
data class InboxEntry(
    val id: String,
    val followId: String? = null,
    val state: String = "new",
    val arrivedAtMs: Long,
    val stateChangedAtMs: Long? = null,
    /** An earlier release that arrived with a new follow, not a new one. */
    val backCatalogue: Boolean = false,
    /** "release" or "recording". */
    val kind: String = "release",
    val title: String,
    val artists: List<InboxArtistCredit> = emptyList(),
    val publisherName: String,
    val album: String? = null,
    val label: String? = null,
    val releaseDate: String? = null,
    val genres: List<String> = emptyList(),
    val format: String = "chorus",
    val pageUrl: String? = null,
    val artworkUrl: String? = null,
    val tracks: List<InboxTrack> = emptyList(),
    /** The user's own note on it. */
    val note: String? = null,
    /** Where else the music can be had: streamed or bought on a [InboxCopy.platform]. */
    val copies: List<InboxCopy> = emptyList(),
)

/** An artist of an entry or track; [join] is the text to the next name (" & ", " feat. "), a comma when null. */
@Serializable
data class InboxArtistCredit(val name: String, val join: String? = null)

/** A track of an entry; [media] are its audio files on the web, [ref] its id within the entry. */
@Serializable
data class InboxTrack(
    val ref: String,
    val title: String,
    val number: Int? = null,
    val artists: List<InboxArtistCredit> = emptyList(),
    val durationMs: Long? = null,
    val pageUrl: String? = null,
    val media: List<InboxMedia> = emptyList(),
)

/** An audio file of a track, at [url]. */
@Serializable
data class InboxMedia(val url: String, val mimeType: String? = null)

/** A copy of an entry on a music platform; [role] is "stream" or "purchase". */
@Serializable
data class InboxCopy(val platform: String, val url: String, val role: String = "stream")
