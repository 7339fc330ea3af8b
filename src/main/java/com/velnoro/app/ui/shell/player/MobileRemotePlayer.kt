package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.mobilestreaming.playback.remote.RemotePlayerSource

/**
 * The compact shell's player for a track that plays through the remote player document: a session
 * on [remote] for [source] while it is shown. The document itself shows nothing on this target
 * (see RemotePlayerWebView).
 */
@Composable
fun MobileRemotePlayer(source: RemotePlayerSource, remote: RemotePlaybackController, modifier: Modifier) {
    DisposableEffect(source, remote) {
        val session = remote.startSession(source)
        onDispose { remote.endSession(session) }
    }
    Box(modifier)
}
