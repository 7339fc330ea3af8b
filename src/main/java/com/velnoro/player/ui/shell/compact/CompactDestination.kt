package com.velnoro.player.ui.shell.compact

/**
 * Destinations navigated within the compact phone shell.
 * Each destination carries the label shown for it.
 */
sealed interface CompactDestination {
    /**
     * The label is the text shown for a destination. Data-class destinations take it from the
     * caller, while objects fix it.
     */
    val label: String

    data object You : CompactDestination {
        override val label = "You"
    }

    data object Settings : CompactDestination {
        override val label = "Settings"
    }


    data object ResolveDuplicates : CompactDestination {
        override val label = "Review duplicates"
    }

    data object AllPlaylists : CompactDestination {
        override val label = "All playlists"
    }

    data object CombineLists : CompactDestination {
        override val label = "Combine lists"
    }

    /** Pairing this device for sync, pushed onto Library while it is unpaired. */
    data object Pairing : CompactDestination {
        override val label = "Pair this device"
    }

    /**
     * Folder and Source have equal fields, but their types differ, so equal values of one never
     * compare equal to the other.
     */
    data class Folder(
        val itemId: String,
        val sourceName: String,
        override val label: String
    ) : CompactDestination

    data class Source(
        val itemId: String,
        val sourceName: String,
        override val label: String
    ) : CompactDestination

    /**
     * Tracks carries no source name, unlike Folder and Source.
     */
    data class Tracks(val itemId: String, override val label: String) : CompactDestination
}
