package com.velnoro.app.ui.shell.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.components.tangleSpinner
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.tokens.Palettes
import com.velnoro.app.ui.shell.library.LibraryTrackArtwork

// Stores the new value, then forwards it to the caller.
private fun updateSliderValue(
    onValueChange: (Float) -> Unit,
    state: MutableState<Float?>,
    value: Float,
) {
    // The value is stored before the callback runs, so the caller already sees the updated state.
    writeFloatState(state, value)
    onValueChange(value)
}

/**
 * Clears the stored value by writing null.
 */
private fun resetState(state: MutableState<Float?>) = writeFloatState(state, null)

@Composable
private fun PreviousTrackButton(
    uiState: MobilePlayerUiState,
    onClick: () -> Unit,
) {
    TintedIconButton(
        icon = PlayerIcons.previous,
        description = "Previous track",
        enabled = uiState.hasPrevious,
        onClick = onClick,
    )
}

@Composable
private fun PlayPauseButton(
    uiState: MobilePlayerUiState,
    onClick: () -> Unit,
) {
    // Play is enabled only when there is a non-blank title or an embed viewport to show, and never
    // while the embed owns the controls, so the native button can't compete with the embedded
    // player.
    mobilePlayerPlayButton(
        isPlaying = uiState.isPlaying,
        canPlay = (uiState.title.isNotBlank() || uiState.showEmbedViewport) && !uiState.controlsInEmbed,
        isLoading = uiState.isLoading,
        onClick = onClick,
    )
}

@Composable
private fun NextTrackButton(
    uiState: MobilePlayerUiState,
    onClick: () -> Unit,
) {
    TintedIconButton(
        icon = PlayerIcons.next,
        description = "Next track",
        enabled = uiState.hasNext,
        onClick = onClick,
    )
}

@Composable
private fun QueueButton(
    onClick: () -> Unit,
) {
    IconButton(
        icon = PlayerIcons.queue,
        description = "Queue",
        onClick = onClick,
        testTag = "ui-shell:shell:mobile-player:queue",
    )
}

private fun descriptionModifier(description: String): Modifier =
    Modifier.semantics { contentDescription = description }

// Hairline along the bottom edge.
private fun DrawScope.drawDivider() {
    // One dp in pixels, so the line keeps the same physical thickness on every screen density.
    val w = 1.dp.toPx()
    // The stroke is centered on its path, so the line is inset by half its width to sit fully
    // inside the bottom edge; at y = size.height half of it would be clipped.
    drawLine(
        color = Palettes.divider,
        start = Offset(x = 0f, y = size.height - w / 2),
        end = Offset(x = size.width, y = size.height - w / 2),
        strokeWidth = w,
    )
}

@Composable
private fun MobileEmbedLoadingCover(
    uiState: MobilePlayerUiState,
    scope: AnimatedVisibilityScope,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(uiState.embedFill ?: Palettes.backdrop)
            .testTag("mobile-player:embed-loading"),
        contentAlignment = Alignment.Center,
    ) {
        // With no cover, only the fill and the spinner are shown.
        uiState.cover?.let { cover ->
            LibraryTrackArtwork(
                item = cover,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // A 36dp dark circle at 48% alpha keeps the white spinner visible over any artwork.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.48f)),
            contentAlignment = Alignment.Center,
        ) {
            tangleSpinner(
                size = TangleIconSize.Icon20,
                color = Color.White,
                contentDescription = "Loading",
            )
        }
    }
}

// Enlarges the layer by 15% on both axes.
private fun motionGraphicsPressScale(): GraphicsLayerScope.() -> Unit = {
    scaleX = 1.15f
    scaleY = 1.15f
}
