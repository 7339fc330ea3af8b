package com.velnoro.app.ui.shell.player

import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackCodec
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController

/**
 * What the remote player's page reports over its bridge: the message's kind (mobileRemoteStatus,
 * mobileRemoteDevices, mobileRemoteDevice, openExternalUrl) and its payload, as
 * RemotePlayerWebView and SignedInRemotePlayerView hand them on.
 */
fun interface RemotePlayerWebEventHandler {
    fun onEvent(type: String, payload: String)
}

/** Hands the page's status, device list and playing device to [remote]'s session they name. */
fun remotePlayerEvents(remote: RemotePlaybackController) = RemotePlayerWebEventHandler { type, payload ->
    when (type) {
        "mobileRemoteStatus" -> RemotePlaybackCodec.parseStatus(payload)?.let(remote::onPlaybackStatus)
        "mobileRemoteDevices" -> RemotePlaybackCodec.parseDevices(payload)?.let { (id, list) -> remote.setDevices(id, list) }
        "mobileRemoteDevice" -> RemotePlaybackCodec.splitAtPipe(payload)?.let { (id, name) -> remote.setOtherDevice(id, name) }
    }
}
