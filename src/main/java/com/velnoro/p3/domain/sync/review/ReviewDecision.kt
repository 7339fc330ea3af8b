package com.velnoro.p3.domain.sync.review

import kotlinx.serialization.Serializable

/** What a sync found changed in a list: a track added, removed or moved. */
@Serializable
enum class SyncChangeKind { Add, Remove, Move }

/** Where the change was made: in Tangle's copy of the list, or on the platform that holds it. */
@Serializable
enum class SyncChangeSide { Tangle, Platform }

/**
 * One change that a reviewed sync reports: [kind] of the track [trackKey] (the library track's id)
 * in the list [listKey] (TagKeys' key of the library's list), made on [side]. The user keeps it,
 * undoes it or ignores it.
 */
@Serializable
data class ReviewDecision(
    val listKey: String,
    val trackKey: String,
    val side: SyncChangeSide,
    val kind: SyncChangeKind,
)

/**
 * Why a change is held back from the sync: the user ignores it ([Ignored]) or hid the track
 * ([UserHidden]), the change was undone, the source can't take the track, no match or only an
 * uncertain one was found on the service, or the service refuses the track.
 */
enum class HoldReason { Ignored, UserHidden, Reverted, UnsupportedTrack, NoMatch, UncertainMatch, Restricted, Unavailable, Blocked, Other }

/** What the review may undo: the source's own lists only where the library can edit them. */
data class SyncPermissions(val canEditSourcePlaylists: Boolean)
