package com.velnoro.mobilestreaming.playback.remote

/** The phase a remote player's page reports in its status line (the name, any case). */
enum class RemotePlaybackPhase {
    Loading,
    Buffering,
    Playing,
    Paused,
    Ended,
    Error,
    ;

    /** Audio is playing or about to, once the buffer fills. */
    fun isPlaying(): Boolean = this == Playing || this == Buffering

    /** The page has done what a play ([wanted] true) or pause wish asked. */
    fun matchesPlaying(wanted: Boolean): Boolean =
        if (wanted) this == Playing else this == Paused || this == Ended

    /** A phase that passes by itself, so a wish is not given up while in it. */
    fun isTransient(): Boolean = this == Loading || this == Buffering
}
