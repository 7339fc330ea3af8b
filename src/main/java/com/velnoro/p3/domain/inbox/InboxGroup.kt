package com.velnoro.p3.domain.inbox

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source

/**
 * How one inbox entry meets the library: a [matches] item per track, the library tracks'
 * [libraryTrackIds], the [owned] tracks' names and the [librarySources] that hold them. [entries]
 * are the entry's track refs, [newEntries] those the library doesn't hold, [count] how many can
 * still be kept.
 */
data class InboxGroup(
    val matches: List<InboxRowMatch>,
    val entries: List<String>,
    val newEntries: List<String>,
    val owned: List<String>,
    val libraryTrackIds: List<Long>,
    val librarySources: List<Source>,
    val artwork: ImageItem? = null,
) {
    val count: Int get() = newEntries.size
}

/** How one track of an inbox entry ([ref]) meets the library. */
sealed class InboxRowMatch {
    abstract val ref: String

    /** The library holds it, on the sources named by [owners]. */
    data class Owned(override val ref: String, val owners: List<String>) : InboxRowMatch()

    /** A library track looks like it; [compare] sets the two side by side. */
    data class Matched(override val ref: String, val compare: InboxCompare) : InboxRowMatch()

    /** Nothing like it in the library. */
    data class Fresh(override val ref: String) : InboxRowMatch()
}

/** An arrival's track beside the library track that looks like it. */
data class InboxCompare(val inbox: Side, val library: Side) {
    /** One side: its artist, album, length in seconds and where it is. */
    data class Side(val artist: String, val album: String?, val duration: Int?, val where: String)
}
