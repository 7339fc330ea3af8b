package com.velnoro.p3.domain.playback

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification

/**
 * What the file player is doing: the track and source it holds, where it is in it, and — when the
 * track could not be loaded — the file or address that failed ([failurePath]) and why.
 */
data class PlaybackSnapshot(
    val track: Track2? = null,
    val trackSource: TrackSource? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isCompleted: Boolean = false,
    /** A service's short preview rather than the whole track. */
    val isSample: Boolean = false,
    val failurePath: String? = null,
    val failureClassification: PlayerLoadFailureClassification? = null,
    /** The failure's detail; for [PlayerLoadFailureClassification.FOLDER_ACCESS_NEEDED] the folder to choose. */
    val failureMessage: String? = null,
    /** The music server or web address that could not be reached, when that was the failure. */
    val unreachableServerUrl: String? = null,
) {
    val currentTrack: Track2? get() = track
    val hasEnded: Boolean get() = isCompleted
    val path: String? get() = failurePath
    val classification: PlayerLoadFailureClassification? get() = failureClassification
    val folderPath: String? get() = failureMessage
}
