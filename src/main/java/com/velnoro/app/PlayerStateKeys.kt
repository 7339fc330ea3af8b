/*
 * Small helpers that turn playback values into strings and flags: a code string for each failure
 * classification, sentence-ending punctuation, whether a state counts as active, and a key string
 * for each playback state.
 */
package com.velnoro.app

import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification

/**
 * This is an expression over the enum with no else branch, so a new classification will not
 * compile until it gets a code here.
 */
internal fun failureCode(cls: PlayerLoadFailureClassification): String = when (cls) {
    PlayerLoadFailureClassification.FILE_MISSING -> "file_missing"
    PlayerLoadFailureClassification.FOLDER_ACCESS_NEEDED -> "folder_access_needed"
    PlayerLoadFailureClassification.DECODE_UNSUPPORTED -> "decode_unsupported"
    PlayerLoadFailureClassification.LINE_UNAVAILABLE -> "line_unavailable"
    PlayerLoadFailureClassification.UNKNOWN -> "unknown"
}

internal fun trimTrailingDot(text: String): String {
    // Outer whitespace and every trailing dot are removed, then exactly one dot is added. For
    // example, " Done.. " becomes "Done.", and an empty string becomes ".".
    val cleaned = text.trim().trimEnd('.')
    return "$cleaned."
}

/**
 * A PlayingFile state is active only while playing, so a paused file gives false. Every other
 * non-idle state counts as active.
 */
fun isActive(state: PlayerViewModel.PlaybackState): Boolean = when (state) {
    is PlayerViewModel.PlaybackState.IdleState -> false
    is PlayerViewModel.PlaybackState.PlayingFile -> state.playbackUiState.isPlaying
    else -> true
}

fun sourceKey(state: PlayerViewModel.PlaybackState): String? = when (state) {
    PlayerViewModel.PlaybackState.IdleState -> null
    is PlayerViewModel.PlaybackState.PlayingFile -> {
        // The track is nullable here. Without an id, the key falls back to title and artist. For
        // example, title "Song" with a blank artist gives "file:Song|", and both blank gives no
        // key.
        val id = state.track?.id
        if (id != null) {
            "file:$id"
        } else {
            val title = state.playbackUiState.title
            val artist = state.playbackUiState.artist
            if (title.isBlank() && artist.isBlank()) {
                null
            } else {
                "file:$title|$artist"
            }
        }
    }
    is PlayerViewModel.PlaybackState.PlayingYoutube -> {
        // The remaining states build "prefix:trackId:sourceValue". For example, track id 7 with
        // video abc gives "youtube:7:abc".
        val id = state.track.id
        val videoId = state.videoId
        "youtube:$id:$videoId"
    }
    is PlayerViewModel.PlaybackState.PlayingSoundcloud -> {
        val id = state.track.id
        val trackUrl = state.trackUrl
        "soundcloud:$id:$trackUrl"
    }
    is PlayerViewModel.PlaybackState.PlayingSpotify -> {
        val id = state.track.id
        val trackId = state.trackId
        "spotify:$id:$trackId"
    }
    is PlayerViewModel.PlaybackState.PlayingTidal -> {
        val id = state.track.id
        val trackId = state.trackId
        "tidal:$id:$trackId"
    }
    is PlayerViewModel.PlaybackState.AppleMusicPlaying -> {
        val id = state.track.id
        val trackId = state.trackId
        "apple:$id:$trackId"
    }
    is PlayerViewModel.PlaybackState.WebPlayback -> {
        val id = state.track.id
        val url = state.url
        "web:$id:$url"
    }
    is PlayerViewModel.PlaybackState.PlayingInNewWindow -> {
        val id = state.track.id
        val url = state.url
        "window:$id:$url"
    }
}
