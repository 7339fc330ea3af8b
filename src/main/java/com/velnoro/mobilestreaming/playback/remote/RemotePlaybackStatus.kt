package com.velnoro.mobilestreaming.playback.remote

/** A status line reported back by a remote-control session. */
data class RemotePlaybackStatus(
    val session: String,
    val phase: RemotePlaybackPhase,
    val positionMs: Long,
    val durationMs: Long,
    /** The error text of the status, or null when it carries none. */
    val errorCode: String?,
    /** True when the status flags a preview. */
    val isPreview: Boolean,
    /** The currently-loaded source id, if any. */
    val sourceId: String?,
)
