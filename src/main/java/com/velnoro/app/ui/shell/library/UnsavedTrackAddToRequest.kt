/*
 * Immutable value pairing a track hit with a membership kind, plus saved ids and a saving flag.
 */
package com.velnoro.app.ui.shell.library

data class UnsavedTrackAddToRequest(
    val id: Long,
    val track: TrackHit,
    val kind: LibraryMembershipKind,
    val savedTrackIds: List<Long> = emptyList(),
    val saving: Boolean = false,
)
