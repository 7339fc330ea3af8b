package com.velnoro.p3.domain.playback

import com.velnoro.p3.domain.core.TrackSource

/** How a track's source is played: by the file player, through a service's embedded player, or outside the program. */
enum class PlaybackMechanism {
    /** An audio file on this machine. */
    FILE,

    /** An audio file at a web address. */
    REMOTE_FILE,

    /** A music server's stream (OpenSubsonic). */
    SERVER_STREAM,

    /** A service's direct audio stream (Bandcamp's streaming URL). */
    DIRECT_STREAM,
    TIDAL_EMBED,
    TIDAL,
    SOUNDCLOUD_EMBED,
    SOUNDCLOUD,

    /** YouTube's embedded player. */
    EMBED,
    SPOTIFY,
    APPLE,

    /** A web page in a window of its own. */
    WEB,

    /** Opened in the browser or the file manager. */
    EXTERNAL,

    /** Nothing can play it (a vinyl record). */
    UNAVAILABLE,
}

/** One of a track's sources with the way it is played and the address or id its player takes. */
data class PlaybackSource(
    val trackSource: TrackSource,
    val mechanism: PlaybackMechanism,
    val url: String,
) {
    val source: TrackSource get() = trackSource
}

object PlaybackMechanismPolicy {
    /** The mechanisms the file player plays itself. */
    fun isFile(mechanism: PlaybackMechanism): Boolean = when (mechanism) {
        PlaybackMechanism.FILE,
        PlaybackMechanism.REMOTE_FILE,
        PlaybackMechanism.SERVER_STREAM,
        PlaybackMechanism.DIRECT_STREAM -> true
        else -> false
    }
}
