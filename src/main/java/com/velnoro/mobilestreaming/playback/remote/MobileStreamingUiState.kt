package com.velnoro.mobilestreaming.playback.remote

/**
 * The player's view of a remote streaming session: whether the rig is playing, how far along
 * it is and — for Spotify — which device is doing the playing.
 * Derived from the rig's reports and the actions taken since.
 */
data class MobileStreamingUiState(
    /** A session exists and the player is streaming to the rig. */
    val active: Boolean = false,
    /** Whether the medium is (to be) playing — optimistic while a request is in flight. */
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    /** Pending seek target, otherwise the last reported position. */
    val positionMs: Long = 0,
    /** Time at which [positionMs] was taken. */
    val positionReportedAtMs: Long = 0,
    val durationMs: Long = 0,
    val canSeek: Boolean = false,
    val errorCode: String? = null,
    val isPreview: Boolean = false,
    /** Whether the rig is carrying the player's own track. */
    val playsCurrentTrack: Boolean = false,
    /** Device the rig's medium is playing on, when that is not the rig itself. */
    val otherDevice: String? = null,
    /** The service routes audio to one of several devices that can be picked, e.g. Spotify. */
    val canPickDevice: Boolean = false,
    /** The rig's current device list, or null while a listing is in flight. Only requested for
     * a service that can [canPickDevice]. */
    val devices: List<RemoteDevice>? = null,
    /** Device last picked by the user. */
    val chosenDevice: String? = null,
) {
    /** A session is streaming to the rig. */
    val isConnected: Boolean get() = active

    /** A session is streaming and the rig carries the player's own track. */
    val isActiveForCurrentTrack: Boolean get() = active && playsCurrentTrack
}
