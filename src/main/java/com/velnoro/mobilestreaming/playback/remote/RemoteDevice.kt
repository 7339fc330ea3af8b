package com.velnoro.mobilestreaming.playback.remote

/** A device the player can push playback to. [isThisPlayer] tells whether it is this
 * player's own output. */
data class RemoteDevice(
    val name: String,
    val isThisPlayer: Boolean,
    val isActive: Boolean,
)
