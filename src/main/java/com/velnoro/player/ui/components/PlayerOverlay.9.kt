package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.ui.components.TidalPlayerView
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun YouTubePlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
) {
    ExternalPlayerOverlay(
        track = track,
        modifier = modifier,
    ) {
        YoutubePlayerView(source, Modifier, autoPlay, index, onStateChange, onClose)
    }
}

@Composable
fun SoundCloudPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
    onOpenInApp: () -> Unit,
) {
    Column(modifier = modifier) {
        // The modifier goes on the Column, so the position reported is the player's own, not that
        // of the column with the button.
        ExternalPlayerOverlay(track = track) {
            SoundcloudPlayerView(source, Modifier, autoPlay, index, onStateChange, onClose)
        }
        OpenInAppButton(onClick = onOpenInApp)
    }
}

@Composable
fun SpotifyPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
    onOpenInApp: () -> Unit,
) {
    // Rebuilt only when source changes.
    val openInAppTarget = remember(source) { ExternalAppTarget(source) }

    // The open-in-app button sits above the player here, while the SoundCloud overlay puts it
    // below.
    Column(modifier = modifier) {
        TextButton(onClick = onOpenInApp) {
            OpenInAppLabel(openInAppTarget)
        }
        ExternalPlayerOverlay(track = track) {
            SpotifyPlayerView(source, Modifier, autoPlay, index, onStateChange, onClose)
        }
    }
}

@Composable
fun AppleMusicPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
) {
    ExternalPlayerOverlay(
        track = track,
        modifier = modifier,
    ) {
        AppleMusicPlayerView(source, Modifier, autoPlay, index, onStateChange, onClose)
    }
}

@Composable
fun TidalPlayerOverlay(
    source: String,
    track: Track2?,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = false,
    index: Int,
    onStateChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
) {
    ExternalPlayerOverlay(
        track = track,
        modifier = modifier,
    ) {
        TidalPlayerView(source, Modifier, autoPlay, index, onStateChange, onClose)
    }
}

@Composable
fun ExternalPlayerOverlay(
    track: Track2?,
    modifier: Modifier = Modifier,
    positionMs: Long = 0L,
    playerSize: DpSize? = null,
    content: @Composable () -> Unit,
) {
    val floatingPlayerState = LocalFloatingPlayerState.current
    // Remembered so the same controller survives recomposition; a new one would be detached and
    // attached again each time.
    val controller = remember { ExternalPlayerController() }

    // Registers the controller with the floating player while this overlay is shown
    DisposableEffect(floatingPlayerState, controller) {
        floatingPlayerState?.attach(controller)
        onDispose {
            floatingPlayerState?.detach(controller)
        }
    }

    PlayerPositionReporter(modifier = modifier) {
        // Track info appears only for a known track; the player content is shown either way.
        if (track != null) {
            ExternalPlayerTrackInfo(track, positionMs, controller)
        }
        // Everything inside content can reach this overlay's controller without passing it down.
        CompositionLocalProvider(LocalExternalPlayerController provides controller) {
            // With a fixed size the player is centred in all available space; without one, content
            // sizes itself.
            if (playerSize != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(modifier = Modifier.size(playerSize)) {
                        content()
                    }
                }
            } else {
                content()
            }
        }
    }
}
