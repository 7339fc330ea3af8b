package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.search.FoundPlatformTrack

/** A search the user runs for one track of a combined list ([key]) on [sourceType], from the list [tagName]. */
data class TrackSearchRequest(
    val key: MatchKey,
    val sourceType: SourceType,
    val title: String,
    val query: String,
    val tagName: String?,
)

/** The pick of a track by hand: the search text, whether it runs, and what it found (null before it ends). */
data class TrackPickUiState(
    val request: TrackSearchRequest?,
    val query: String,
    val isSearching: Boolean = false,
    val results: List<FoundPlatformTrack>? = null,
)

/** The keys a combined list's group is known by. */
object CombinedKeys {
    /** The key of the group's combined list as a whole, as selections and playback name it. */
    fun trackKey(linkGroupId: Long): String = "combined:$linkGroupId"
}

/** The words of combining lists. */
object CombineFormat {
    /** The key of the group's suggestion; its id follows the last colon, as the repository reads it. */
    fun suggestionKey(linkGroupId: Long): String = "combined-list:$linkGroupId"

    /** What the search for [listName]'s missing tracks found, in a sentence. */
    fun doneMessage(listName: String, match: CombineMatch): String = buildList {
        add("Found ${match.foundCount} of ${match.totalCount} tracks for $listName")
        if (match.needsCheckCount > 0) add("${match.needsCheckCount} to check")
        if (match.notFoundCount > 0) add("${match.notFoundCount} not found")
    }.joinToString(", ") + "."
}
