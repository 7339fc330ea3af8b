package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackCodec
import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackController
import com.velnoro.mobilestreaming.playback.remote.RemotePlayerSource
import kotlinx.coroutines.flow.map

/**
 * The compact shell's player for a track that plays through the remote player document: a session
 * on [remote] for [source] while it is shown, whose page (SignedInRemotePlayerView) takes the
 * session's commands and reports to it. The page itself shows nothing on this target.
 */
@Composable
fun MobileRemotePlayer(source: RemotePlayerSource, remote: RemotePlaybackController, modifier: Modifier) {
    var session by remember { mutableStateOf<String?>(null) }
    DisposableEffect(source, remote) {
        val id = remote.startSession(source)
        session = id
        onDispose { remote.endSession(id) }
    }
    Box(modifier) {
        val id = session ?: return@Box
        SignedInRemotePlayerView(
            source = source,
            url = RemotePlaybackCodec.buildPage(source, id).baseUrl,
            events = remember(remote) { remote.events.map(RemotePlaybackCodec::buildCommandScript) },
            onEvent = remember(remote) { remotePlayerEvents(remote) },
            remoteSaveMessage = null,
        )
    }
}
