package com.velnoro.p3.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.shell.player.ToggleState
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.player.ui.components.FloatingPlayerState
import com.velnoro.player.ui.components.LocalFloatingPlayerState
import com.velnoro.player.ui.components.LocalSpotifyActions

/**
 * The desktop player over the shell: [PlayerOverlayHost] floats what plays at the window's
 * bottom-right corner, from where it can be dragged. A file plays in the mini player, or, while a
 * queue plays, in the full card under the queue's player bar (the list it plays, previous and next,
 * close), with the queue panel opening above the bar; the services play in their web players.
 */
@Composable
fun DesktopPlayer(playerViewModel: PlayerViewModel, queueController: PlaybackQueueController) {
    val playback by playerViewModel.playbackState.collectAsState()
    val toggleState = remember { ToggleState() }
    val chrome = rememberDesktopPlayerChrome(queueController, toggleState, null)
    val position = remember { FloatingPlayerState(null) {} }
    CompositionLocalProvider(
        LocalFloatingPlayerState provides position,
        LocalSpotifyActions provides chrome?.bar,
    ) {
        PlayerOverlayHost(
            sizeFlag = rememberHeavyweightPlayerScreenTransition(playback, isHidden = false),
            modifier = Modifier,
            compact = false,
            onClose = playerViewModel::stop,
            onExpand = playerViewModel::togglePlayPause,
            onSeek = playerViewModel::seekTo,
            onStateChange = playerViewModel::setEmbeddedState,
            commands = playerViewModel.embeddedCommands,
            remote = playerViewModel.remoteBridge,
            onPlayingChange = playerViewModel::setEmbeddedVisible,
            embeddedCollect = chrome?.queue,
        )
    }
}
