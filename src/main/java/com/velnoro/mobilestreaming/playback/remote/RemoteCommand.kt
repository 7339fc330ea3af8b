package com.velnoro.mobilestreaming.playback.remote

/**
 * An instruction for the rig, tagged with the [session] it belongs to.
 */
sealed interface RemoteCommand {
    val session: String

    /**
     * Retried by the controller until the rig's reported phase matches.
     */
    data class SetPlaying(override val session: String, val playing: Boolean) : RemoteCommand

    data class Seek(override val session: String, val positionMs: Long) : RemoteCommand

    /** Switch the rig to the player's own source [sourceId]. */
    data class Load(override val session: String, val sourceId: String) : RemoteCommand

    /**
     * Answered through setDevices with the same session id.
     */
    data class ListDevices(override val session: String) : RemoteCommand

    data class ConnectDevice(override val session: String, val device: RemoteDevice) : RemoteCommand
}
