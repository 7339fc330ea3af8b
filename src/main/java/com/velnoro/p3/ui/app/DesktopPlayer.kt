package com.velnoro.p3.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.ui.shell.player.ToggleState
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.player.ui.components.DevicePickerModel
import com.velnoro.player.ui.components.FloatingPlayerState
import com.velnoro.player.ui.components.LocalFloatingPlayerState
import com.velnoro.player.ui.components.LocalPickerState
import com.velnoro.player.ui.components.LocalSpotifyActions

/**
 * The desktop player over the shell: [PlayerOverlayHost] floats what plays at the window's
 * bottom-right corner, from where it can be dragged. A file plays in the mini player, or, while a
 * queue plays, in the full card under the queue's player bar (the list it plays, previous and next,
 * close), with the queue panel opening above the bar; the services play in their web players.
 * While Play On is available the bar's play-on button opens the device picker, and playback moved
 * to another device is controlled from the remote card that shows while nothing plays here.
 */
@Composable
fun DesktopPlayer(playerViewModel: PlayerViewModel, queueController: PlaybackQueueController, playOn: PlayOnController) {
    val playback by playerViewModel.playbackState.collectAsState()
    val toggleState = remember { ToggleState() }
    val playOnAvailable by playOn.isAvailable.collectAsState()
    var pickerVisible by remember { mutableStateOf(false) }
    val pickerModel = remember { DevicePickerModel() }
    val chrome = rememberDesktopPlayerChrome(queueController, toggleState, { pickerVisible = true }.takeIf { playOnAvailable })
    val position = remember { FloatingPlayerState(null) {} }
    CompositionLocalProvider(
        LocalFloatingPlayerState provides position,
        LocalSpotifyActions provides chrome?.bar,
        LocalPickerState provides pickerModel,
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
        DesktopPlayOn(
            playOn, pickerModel, playback == PlayerViewModel.PlaybackState.IdleState, pickerVisible, { pickerVisible = it },
        )
    }
}
