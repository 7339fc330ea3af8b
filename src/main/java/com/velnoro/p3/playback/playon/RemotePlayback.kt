package com.velnoro.p3.playback.playon

/** Now-playing state of a remote Play On device. */
data class RemotePlayback(
    val deviceId: String,
    val deviceName: String,
    val title: String?,
    val artist: String?,
    val isPlaying: Boolean,
    val upNext: Int = 0,
    val isMoving: Boolean = false,
)
