package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.search.FoundPlatformTrack

/** What a pick is for: the track's title and the list it belongs to, when known. */
data class TrackPickHint(val title: String, val listName: String?) {
    /** Where the sheet says the pick goes, e.g. "For “Blue Monday” in Running". */
    fun pickPromptText(): String = "For \u201c$title\u201d" + listName?.let { " in $it" }.orEmpty()
}

/** A search the user runs for one track of a combined list ([key]) on [source], from [query]. */
data class TrackPickRequest(
    val key: MatchKey,
    val source: SourceType,
    val hint: TrackPickHint,
    val query: String,
)

/** One result of the pick's search, marked [rejected] when the user called it the wrong match before. */
data class TrackPickCandidateUi(
    val track: FoundPlatformTrack,
    val confidence: Int? = null,
    val rejected: Boolean = false,
)

/** The pick of a track by hand: the search text, whether it runs, and what it found. */
data class TrackPickUiState(
    val request: TrackPickRequest,
    val query: String,
    val loading: Boolean = false,
    val candidates: List<TrackPickCandidateUi> = emptyList(),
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
