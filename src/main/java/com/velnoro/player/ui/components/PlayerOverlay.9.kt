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
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

private val overlayWidth = 320.dp
private val ProgressBarHeight = ProgressBarSize.height
private val overlayPadding = 8.dp

@Composable
fun FilePlayerOverlay(
    state: PlayerUiState,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onAction: () -> Unit,
    onSeek: (seconds: Long) -> Unit,
) {
    // The expanded card is drawn in its own container and never reports its position; only the
    // mini player feeds the floating player anchor.
    if (state.isExpanded) {
        ExternalPlayerContainer(
            width = overlayWidth,
            progressHeight = ProgressBarHeight,
            onDismiss = onClose,
            content = {
                UnifiedFilePlayerCard(
                    state,
                    onAction,
                    onSeek,
                )
            },
            backgroundColor = DesignColors.ContrastBackground,
        )
        // Stops here so the mini player is not drawn next to the expanded card.
        return
    }

    PlayerPositionReporter(modifier = modifier) {
        MiniPlayer(
            state,
            onClose,
            onAction,
            onSeek,
        )
    }
}

@Composable
fun YoutubeOverlay(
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
        YoutubePlayerView(
            source = source,
            autoPlay = autoPlay,
            index = index,
            onStateChange = onStateChange,
            onClose = onClose,
        )
    }
}

@Composable
fun SoundcloudOverlay(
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
            SoundcloudPlayer(
                source = source,
                autoPlay = autoPlay,
                index = index,
                onStateChange = onStateChange,
                onClose = onClose,
            )
        }
        OpenInAppButton(onClick = onOpenInApp)
    }
}

@Composable
fun SpotifyOverlay(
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
            SpotifyPlayerView(
                source = source,
                autoPlay = autoPlay,
                index = index,
                onStateChange = onStateChange,
                onClose = onClose,
            )
        }
    }
}

@Composable
fun AppleMusicOverlay(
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
        AppleMusicPlayer(
            source = source,
            autoPlay = autoPlay,
            index = index,
            onStateChange = onStateChange,
            onClose = onClose,
        )
    }
}

@Composable
fun TidalOverlay(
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
        TidalPlayerView(
            source = source,
            autoPlay = autoPlay,
            index = index,
            onStateChange = onStateChange,
            onClose = onClose,
        )
    }
}

/**
 * Reports the on-screen position of [content] to the current [FloatingPlayerState] on every
 * layout pass. Without a floating player state the content is shown as is.
 */
@Composable
private fun PlayerPositionReporter(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val floatingPlayerState = LocalFloatingPlayerState.current
    // Without a floating player there is nothing to report to, so the content is wrapped without a
    // position callback.
    if (floatingPlayerState == null) {
        Box(modifier = modifier) {
            content()
        }
        return
    }

    // The callback runs on every layout pass, so the anchor follows the content whenever it moves
    // or resizes.
    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            floatingPlayerState.updateAnchorPosition(coordinates.positionOnScreen().round())
        },
    ) {
        content()
    }
}

/**
 * Moves [content] so that it lines up with the anchor position held by [floatingPlayerState].
 */
@Composable
private fun AnchoredPlayerBox(
    floatingPlayerState: FloatingPlayerState,
    content: @Composable () -> Unit,
) {
    // Starts at zero, so until the first layout pass the offset equals the full anchor position.
    var ownPosition by remember { mutableStateOf(IntOffset.Zero) }
    val anchorPosition = floatingPlayerState.anchorPosition
    // Captured during composition, so the offset lambda sees the position from the last
    // composition; once ownPosition changes, recomposition refreshes it.
    val currentPosition = ownPosition

    Box(
        modifier = Modifier
            .onGloballyPositioned { coordinates ->
                ownPosition = coordinates.positionOnScreen().round()
            }
            .offset { anchorPosition - currentPosition },
    ) {
        content()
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
