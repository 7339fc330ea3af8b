package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.p3.platform.search.FoundPlatformTrack

/**
 * A user's track-match [action] on the track identified by [key]. [candidate] — the track the
 * action applies to — is carried along with it.
 */
data class TrackMatchActionRequest(
    val action: TrackMatchAction,
    val key: MatchKey,
    val trackTitle: String,
    val trackArtist: String,
    val candidate: FoundPlatformTrack?,
)
