package com.velnoro.player.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.fill.Pause
import com.adamglin.phosphoricons.fill.Play
import com.velnoro.p3.ui.designsystem.tokens.CornerShapes
import com.velnoro.p3.ui.designsystem.tokens.ShadowStyles
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.support.clickableNoIndication
import com.velnoro.p3.ui.support.currentSupportsHover
import com.velnoro.p3.ui.support.hoverModifier
import com.velnoro.p3.ui.support.outlinedSurface
import com.velnoro.mobile.ui.shell.host.ShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChromeLocals
import com.velnoro.music.ui.designsystem.icons.SourceIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter

val LocalOverlayVisible = staticCompositionLocalOf { false }

/**
 * The mini player overlay: cover, titles, close button, loading spinner and a seekable
 * progress bar.
 */
@Composable
private fun MiniPlayerOverlay(
    playerState: PlayerUiState,
    onPlayPause: () -> Unit,
    onClose: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    val shape = CornerShapes.large
    val isCompactShell =
        ShellChromeLocals.current == ShellChrome.Compact
    val hasHover = currentSupportsHover
    val hoverEnabled = !hasHover || isCompactShell
    val overlayVisible = remember { mutableStateOf(false) }
    val overlayVisibleState by overlayVisible
    val hoverVisible = isOverlayVisible(hasHover, isCompactShell, overlayVisibleState)
    val backgroundAlpha = when {
        hoverVisible -> 0.9f
        playerState.cover == null -> 0.9f
        else -> 0.2f
    }

    Box(
        modifier = Modifier
            .size(200.dp)
            .outlinedSurface(ShadowStyles.elevated, shape)
            .clip(shape)
            .background(Color.Black)
            .testTag("player:file-overlay")
            .playerDragHandle()
            .selectionEnabled(hoverEnabled)
            .hoverModifier(
                onEnter = { overlayVisible.value = true },
                onExit = { overlayVisible.value = false },
            ),
        contentAlignment = Alignment.Center,
    ) {
        CoverImage(playerState.cover)
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = backgroundAlpha)),
        )

        if (playerState.bandcamp && !hoverVisible) {
            Image(
                painter = rememberSourceIconPainter(
                    requireNotNull(
                        SourceIcons.sourceIcon(SourceKind.Bandcamp, TangleSourceIconAppearance.Default),
                    ),
                ),
                contentDescription = "Bandcamp",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(SpacingScale.space12)
                    .size(24.dp)
                    .alpha(0.5f),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }

        AnimatedVisibility(
            visible = hoverVisible || playerState.cover == null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            MiniPlayerTitles(playerState)
        }
        AnimatedVisibility(
            visible = hoverVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            MiniPlayerCloseButton(onClick = onClose)
        }

        if (playerState.loading) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }

        if (playerState.duration > 0 && !playerState.loading) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (playerState.playing) {
                        PhosphorIcons.Fill.Pause
                    } else {
                        PhosphorIcons.Fill.Play
                    },
                    contentDescription = "Play/Pause",
                    modifier = Modifier
                        .size(18.dp)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickableNoIndication(onClick = { onPlayPause() }).padding(end = SpacingScale.space8),
                    tint = Color.White,
                )

                val progress = if (playerState.duration > 0) {
                    (playerState.progress.toFloat() / playerState.duration)
                        .coerceIn(0f, 1f)
                } else {
                    0f
                }
                val boxWidthPx = remember { mutableStateOf(1) }
                val hoverSeek = remember { mutableStateOf<String?>(null) }
                val hoverXDp = remember { mutableStateOf(0.dp) }
                val density = LocalDensity.current
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    ProgressBar(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .onSizeChanged { size -> boxWidthPx.value = size.width }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .pointerInput(playerState.duration) {
                                detectTapGestures { offset ->
                                    onSeek((offset.x / size.width).coerceIn(0f, 1f))
                                }
                            }
                            .pointerInput(
                                playerState.duration,
                                boxWidthPx.value,
                            ) {
                                // Manual pointer loop over the bar; drives the hover badge state.
                                awaitPointerEventScope {
                                    SeekDragLoop(
                                        width = boxWidthPx.value,
                                        player = playerState,
                                        density = density,
                                        hoverSeek = hoverSeek,
                                        hoverXDp = hoverXDp,
                                    )
                                }
                            },
                    )
                    AnimatedVisibility(
                        visible = hoverSeek.value != null,
                        modifier = Modifier.align(Alignment.TopStart),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        MiniPlayerBadge(hoverSeek, hoverXDp)
                    }
                }
            }
        }
    }
}
