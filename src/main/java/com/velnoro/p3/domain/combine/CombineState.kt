package com.velnoro.p3.domain.combine

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.search.FoundPlatformTrack
import com.velnoro.p3.platform.search.SearchFailureReason

/** Where the search for one track on one source stands. */
enum class TrackMatchStatus {
    QUEUED,
    SEARCHING,
    OFFLINE,
    /** Found, and the library already knew this copy of it. */
    FOUND_KNOWN,
    /** Found, but not surely the same track: the user checks it. */
    MATCH_CHECK,
    MATCH,
    /** The user took this track: the next sync adds it. */
    TO_ADD,
    /** The track found is already a separate track of the library: merging them adds it. */
    NEEDS_MERGE,
    MERGED,
    NOT_FOUND,
    NOT_ON_PLATFORM,
    /** The source is signed out: searching it needs a sign-in. */
    CONNECT,
    SEARCH_FAILED,
    /** A list of files: the track is not among them. */
    NOT_IN_FILES,
    STOPPED,
    ;

    val isSearching: Boolean get() = this == QUEUED || this == SEARCHING || this == OFFLINE

    /** A track found that the next sync can add. */
    val hasMatch: Boolean get() = this == FOUND_KNOWN || this == MATCH || this == TO_ADD || this == MERGED
}

/** A store that sells the track ([confidence] 0 to 100 that it is the same track). */
data class StoreOffer(val track: FoundPlatformTrack, val confidence: Int)

/**
 * The search for one track of a combined list ([key]) on one of the group's sources: the list
 * there ([tagId], its id at the source), what was found and how sure the match is (0 to 100),
 * the tracks the user turned down and the ids at the source already taken for the track.
 */
data class CombineState(
    val key: MatchKey,
    val sourceType: SourceType,
    val tagId: String,
    val status: TrackMatchStatus,
    val foundTrack: FoundPlatformTrack? = null,
    val confidence: Int? = null,
    val rejected: List<FoundPlatformTrack> = emptyList(),
    val known: Boolean = false,
    val merging: Boolean = false,
    val failureReason: SearchFailureReason? = null,
    val storeOffers: List<StoreOffer> = emptyList(),
    val matchedIds: Set<String> = emptySet(),
)
