package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/**
 * Something the user follows: an artist's, label's or person's feed at [address]. [followState]
 * is a fediverse follow's answer ("pending", "accepted", "rejected", "blocked"); [problem] is why
 * the server couldn't check it last time, on [problemHost].
 */
@Serializable
data class InboxFollow(
    val id: String,
    val name: String,
    val address: String,
    /** "artist", "label", "person", "server" or "feed". */
    val kind: String = "feed",
    val format: String = "chorus",
    val pageUrl: String? = null,
    val artworkUrl: String? = null,
    val handle: String? = null,
    val followState: String? = null,
    val paused: Boolean = false,
    val problem: String? = null,
    val problemHost: String? = null,
    val lastCheckedAtMs: Long? = null,
)

/** A feed found at an address, in one [format], that can be followed at [url]. */
@Serializable
data class InboxFeedOption(
    val url: String,
    val format: String,
    /** The protocol the server follows it by ("feed" or "fediverse"). */
    val protocol: String = "feed",
    val recommended: Boolean = false,
)

/** What an address turned out to be, with what it has published so far. */
@Serializable
data class InboxFound(
    val name: String,
    val kind: String = "feed",
    val handle: String? = null,
    val accountLabel: String? = null,
    val artworkUrl: String? = null,
    val artistCount: Int? = null,
    val releaseCount: Int? = null,
    val trackCount: Int? = null,
    val entryCount: Int? = null,
    /** The user follows it already. */
    val following: Boolean = false,
)

/** The user's fediverse handle on the program's server, e.g. "@name@host". */
@Serializable
data class InboxHandle(val name: String, val host: String) {
    val address: String get() = "@$name@$host"
}

/** A follow asked for: the [address] typed, and the feed chosen there. */
@Serializable
data class InboxFollowRequest(val address: String, val protocol: String, val url: String, val fediverse: Boolean)

/**
 * What the server found at an address typed to follow: the [found] page and its feed [options], or
 * a [problem] code ("nothing_to_follow", "music_server", ...) for [problemHost].
 */
@Serializable
data class InboxFeedLookup(
    val found: InboxFound? = null,
    val options: List<InboxFeedOption> = emptyList(),
    val problem: String? = null,
    val problemHost: String? = null,
)
