package com.velnoro.p3.domain.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.api.inbox.InboxHandle

/**
 * The Chorus feed as the program holds it: the server's [entries] and [follows], how each entry
 * meets the library ([groupsById], [alreadyOwnedIds]), and whether it could be loaded.
 */
data class InboxItem(
    val entries: List<InboxEntry> = emptyList(),
    val follows: List<InboxFollow> = emptyList(),
    val groupsById: Map<String, InboxGroup> = emptyMap(),
    /** Entries whose every track is in the library already. */
    val alreadyOwnedIds: Set<String> = emptySet(),
    /** Entries the user has opened. */
    val seenIds: Set<String> = emptySet(),
    val handle: InboxHandle? = null,
    /** The host the server gives handles on; null when it offers none. */
    val handleHost: String? = null,
    /** When the server last checked the follows. */
    val checkedAtMs: Long? = null,
    val isLoaded: Boolean = false,
    val isLoading: Boolean = false,
    /** The last load failed; what is shown is what was there before. */
    val isOffline: Boolean = false,
    val unavailable: InboxUnavailable? = null,
)

/** Why there is no feed at all. */
enum class InboxUnavailable { SignedOut, Unsupported }
