package com.velnoro.player.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Track2

private val OverlayPadding = 8.dp

/**
 * Positions a copy of the overlay content at the real player's saved
 * on-screen position, relative to this container's own position.
 */
@Composable
private fun PlayerCopyAtRealPlayer(
    floatingPosition: FloatingPlayerState,
    content: @Composable () -> Unit,
) {
    // Holds this container's on-screen position, filled in by onGloballyPositioned, so the copy
    // can be offset relative to it rather than to the screen.
    val containerPositionState = remember { mutableStateOf<IntOffset?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                updateScreenPosition(containerPositionState, coordinates)
            },
        contentAlignment = Alignment.TopStart
    ) {
        val position = floatingPosition.savedOffset
        val containerPosition = containerPositionState.value

        // Nothing is drawn until the container has been positioned once and a saved offset exists;
        // before the first layout pass containerPosition is still null.
        if (position != null && containerPosition != null) {
            // Shift the copy from the container's origin to the saved player position.
            Box(
                modifier = Modifier.offset { offsetDifference(position, containerPosition, this) },
                contentAlignment = Alignment.TopStart,
            ) {
                content()
                // Content raised above the floating player, if one is provided
                LocalAboveContent.current?.let { AboveFloatingPlayer(it) }
            }
        }
    }
}

/**
 * Hosts [content] as an external player overlay.
 *
 * The embedded-player reveal is only created while [currentTrack] is set,
 * [windowSize] only applies while the unified player is active, and the
 * floating position is tracked via [registerPositionTracker].
 */
@Composable
private fun ExternalPlayerOverlay(
    closeEndPaddingDp: Dp,
    closeNegativePaddingDp: Dp,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onTap: (() -> Unit)? = null,
    overlayShape: Color = Color.Black,
    currentTrack: Track2? = null,
    isPlaying: Any? = null,
    unifiedPlayerReactive: Boolean = false,
    revealTag: String = "",
    centerContent: (@Composable RowScope.() -> Unit)? = null,
    /** Custom window size, converted via [resolveOverlaySize]. */
    windowSize: DpSize? = null,
    content: @Composable () -> Unit
) {
    // The reveal exists only while a track is set; with no track it stays null, and everything
    // downstream (the tracker and the body) receives null.
    val reveal = if (currentTrack != null) {
        rememberEmbeddedPlayerReveal(isPlaying, unifiedPlayerReactive, revealTag)
    } else {
        null
    }

    // A custom window size is dropped unless the unified player is active, so effectiveWindow is
    // null whenever windowSize is null or that check fails.
    val effectiveWindow = windowSize
        ?.let { if (unifiedPlayerActive()) it else null }
        ?.let { resolveOverlaySize(it) }

    val floatingPosition = floatingPlayerPosition()
    // Keyed on both values so the tracker is disposed and registered again whenever the floating
    // position holder or the reveal instance changes, including when the reveal becomes null.
    DisposableEffect(floatingPosition, reveal) {
        registerPositionTracker(floatingPosition, reveal, this)
    }

    // The body is wrapped in a lambda so the frame decides where and when it is composed.
    val wrappedContent: @Composable () -> Unit = {
        externalPlayerBody(currentTrack, overlayShape, reveal, effectiveWindow, content)
    }

    overlayWrapper(playerEntrance(modifier)) {
        externalPlayerFrame(
            closeEndPaddingDp,
            closeNegativePaddingDp,
            onClose,
            centerContent,
            onTap,
            wrappedContent,
            overlayShape
        )
    }
}
