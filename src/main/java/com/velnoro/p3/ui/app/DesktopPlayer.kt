package com.velnoro.p3.ui.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.velnoro.app.PlayerViewModel
import com.velnoro.app.PlayerViewModel.PlaybackState
import com.velnoro.app.ui.shell.player.ToggleState
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.player.ui.components.FilePlayerOverlay
import com.velnoro.player.ui.components.FloatingPlayerState
import com.velnoro.player.ui.components.LocalFloatingPlayerAccessory
import com.velnoro.player.ui.components.LocalFloatingPlayerState
import com.velnoro.player.ui.components.LocalSpotifyActions

/**
 * The desktop player over the shell. While a file plays, the player floats at the window's
 * bottom-right corner, from where it can be dragged: the mini player, or, while a queue plays, the
 * full card under the queue's player bar (the list it plays, previous and next, close), with the
 * queue panel opening above the bar.
 */
@Composable
fun DesktopPlayer(playerViewModel: PlayerViewModel, queueController: PlaybackQueueController) {
    val playback by playerViewModel.playbackState.collectAsState()
    val toggleState = remember { ToggleState() }
    val chrome = rememberDesktopPlayerChrome(queueController, toggleState, null)
    val position = remember { FloatingPlayerState(null) {} }
    val file = playback as? PlaybackState.PlayingFile ?: return
    var hostSize by remember { mutableStateOf(IntSize.Zero) }
    var playerSize by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(hostSize, playerSize) { position.updateSizes(hostSize, playerSize) }
    Box(Modifier.fillMaxSize().onSizeChanged { hostSize = it }) {
        Popup(
            alignment = Alignment.TopEnd,
            offset = position.clampedPosition(),
            properties = PopupProperties(focusable = false, dismissOnClickOutside = false, clippingEnabled = false),
        ) {
            CompositionLocalProvider(
                LocalFloatingPlayerState provides position,
                LocalSpotifyActions provides chrome?.bar,
                LocalFloatingPlayerAccessory provides chrome?.queue,
            ) {
                Box(Modifier.onSizeChanged { playerSize = it }) {
                    FilePlayerOverlay(
                        file.playbackUiState,
                        Modifier,
                        playerViewModel::stop,
                        playerViewModel::togglePlayPause,
                        { fraction -> playerViewModel.seekTo((fraction * file.playbackUiState.durationMillis).toLong()) },
                    )
                }
            }
        }
    }
}
