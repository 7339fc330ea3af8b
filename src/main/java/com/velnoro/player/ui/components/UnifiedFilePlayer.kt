/*
 * Renders a player card for one audio item from a PlayerUiState. When a cover exists, a blurred,
 * darkened and enlarged copy fills the card and a sharp square copy sits at the left. Without a
 * cover, a gradient placeholder with a note icon fills the card instead. A column laid over this
 * background shows the title, the artist, an optional Bandcamp badge, and either an error message
 * or the play/pause button with a seek bar. User actions leave only through the onPlayPause and
 * onSeek callbacks, and onSeek always receives a fraction from 0 to 1.
 */
package com.velnoro.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.foundation.Image
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.fill.Pause
import com.adamglin.phosphoricons.fill.Play
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceIconRegistry
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIconAppearance
import com.velnoro.music.ui.designsystem.icons.rememberSourceIconPainter
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.support.clickableNoIndication

/**
 * Height of the seek bar's touch area; the visible track inside it is only 4dp or 6dp tall, so the
 * taller box makes the bar easier to hit.
 */
private val SeekBarHeight = 28.dp
/**
 * Blur applied to the full-card background copy of the cover; the card clips to its bounds so the
 * spread stays inside.
 */
private val BlurRadius = 28.dp

/**
 * Semi-transparent black shadow shared by the title, artist and error text so the white text stays
 * readable over bright artwork.
 */
private val TitleShadow = Shadow(
    color = Color.Black.copy(alpha = 0.5f),
    blurRadius = 8f,
)

/** Full-card player overlay: blurred artwork background, foreground artwork and a content column. */
@Composable
fun UnifiedFilePlayerCard(
    state: PlayerUiState,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    val spacing = TangleDesignSystem.spacing
    val cover = state.cover
    // BoxWithConstraints exposes maxHeight, which CardContent needs to size the square artwork.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds() // blurred art (28dp blur) can spill outside the card bounds
            .testTag("player:file-overlay"),
    ) {
        // CardContent emits its layers in order into this Box, so the background comes first and
        // the text column, drawn last, sits on top.
        CardContent(spacing, cover, state, onPlayPause, onSeek, this)
    }
}

/**
 * White circular button that shows a spinner while loading and a play or pause icon otherwise,
 * chosen from isPlaying.
 */
@Composable
private fun PlayPauseButton(
    isPlaying: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(Color.White)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickableNoIndication {
                // Taps are ignored while loading, so onClick cannot fire again until the spinner
                // gives way to the icon.
                if (!isLoading) onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.Black,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = if (isPlaying) PhosphorIcons.Fill.Pause else PhosphorIcons.Fill.Play,
                contentDescription = if (isPlaying) "Pause" else "Play",
                modifier = Modifier.size(16.dp),
                tint = Color.Black,
            )
        }
    }
}

/**
 * Seek bar with an elapsed/total time row. A tap seeks at once, while a drag only moves a local
 * fraction and reports it through onSeek when the drag ends.
 */
@Composable
private fun SeekBar(
    progressMillis: Long,
    durationMillis: Long,
    onSeek: (Float) -> Unit,
    modifier: Modifier,
) {
    // Local fraction while the user drags; otherwise the fill follows playback progress.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // Playback fraction, e.g. 90_000 of 180_000 ms gives 0.5. A zero or negative duration gives 0
    // instead of dividing by zero, and coerceIn caps progress that runs past the duration at 1.
    val progress = if (durationMillis > 0) {
        (progressMillis.toFloat() / durationMillis.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // While a drag is in progress its fraction overrides playback, so the fill follows the finger
    // rather than the player.
    val fraction = dragFraction ?: progress
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(SeekBarHeight)
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(durationMillis) {
                    // Tap position over width gives the fraction, e.g. a tap at 150px on a 300px
                    // bar seeks to 0.5; taps outside the box are clamped into 0..1.
                    detectTapGestures { offset ->
                        onSeek((offset.x / size.width).coerceIn(0f, 1f))
                    }
                }
                .pointerInput(durationMillis) {
                    // onSeek fires once, at drag end, with the last dragged value; a cancelled
                    // drag discards the fraction without seeking, and the fill falls back to
                    // playback progress.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            dragFraction = (offset.x / size.width).coerceIn(0f, 1f)
                        },
                        onDragEnd = {
                            dragFraction?.let { onSeek(it) }
                            dragFraction = null
                        },
                        onDragCancel = {
                            dragFraction = null
                        },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            dragFraction = (change.position.x / size.width).coerceIn(0f, 1f)
                        },
                    )
                }
                .semantics {
                    contentDescription = "Position"
                    // Accessibility reports the same fraction that is drawn, so it includes an
                    // in-progress drag.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = fraction,
                        range = 0f..1f,
                        steps = 0,
                    )
                }
                .testTag("unified-file-player-seek"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The track thickens from 4dp to 6dp while dragging, as visual feedback.
            val trackHeight = if (dragFraction != null) 6.dp else 4.dp
            val cornerRadius = 3.dp
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight)
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(Color.White.copy(alpha = 0.28f)),
            )
            // The fill is drawn over the dim full-width track and grows from the left, because the
            // box aligns CenterStart and its width is the fraction of the full width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(trackHeight)
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(Color.White),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Elapsed time comes from the displayed fraction, so it shows the drag target while
            // dragging, e.g. 0.25 × 200_000 ms = 50_000 ms gives "0:50".
            Text(
                text = formatTime((fraction * durationMillis).toLong()),
                color = Color.White.copy(alpha = 0.75f),
                style = TangleDesignSystem.typography.timeStyle,
            )
            // The total is hidden when the duration is unknown (zero or less), leaving only the
            // elapsed label.
            if (durationMillis > 0) {
                Text(
                    text = formatTime(durationMillis),
                    color = Color.White.copy(alpha = 0.75f),
                    style = TangleDesignSystem.typography.timeStyle,
                )
            }
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds, truncating partial seconds and clamping negatives to 0.
 * Minutes are not split into hours, e.g. 125_900 gives "2:05" and 3_725_000 gives "62:05".
 */
fun formatTime(millis: Long): String {
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "$m:${s.toString().padStart(2, '0')}"
}

@Composable
private fun CardContent(
    spacing: SpacingScale,
    cover: ImageItem?,
    state: PlayerUiState,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    contentOverlayScope: BoxWithConstraintsScope,
) {
    with(contentOverlayScope) {
        val edgePadding = spacing.space16

        // Side of the square artwork: the card height minus top and bottom padding, e.g. a 120dp
        // card with 16dp padding gives 88dp.
        val artworkEdge = maxHeight - 2 * edgePadding

        if (cover != null) {
            RemoteOrFileImage(
                item = cover,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(BlurRadius)
                    .graphicsLayer {
                        // Enlarging the blurred copy by 20% pushes its soft, faded edges outside
                        // the clipped card, so the blur reaches the corners.
                        scaleX = 1.2f
                        scaleY = 1.2f
                    },
                scale = ContentScale.Crop,
            )
            // A 50% black scrim over the blurred art keeps the white text and controls legible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
            )
            // The sharp square copy is padded by the same edge padding as the text column, so its
            // top lines up with the column's content.
            RemoteOrFileImage(
                item = cover,
                modifier = Modifier
                    .padding(edgePadding)
                    .size(artworkEdge)
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.medium)),
                scale = ContentScale.Fit,
            )
        } else {
            // With no cover there is no square artwork, so this gradient fills the whole card and
            // the text column starts at the plain edge padding.
            val placeholderBrush = Brush.linearGradient(
                listOf(
                    DesignColors.ContrastTheme.ContrastSecondary.tone1,
                    DesignColors.ContrastTheme.ContrastTertiary.tone1,
                ),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(placeholderBrush),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    imageVector = AppIcons.musicNotes,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = spacing.space24)
                        .size(72.dp),
                    tint = Color.White.copy(alpha = 0.18f),
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = if (cover != null) edgePadding + artworkEdge + edgePadding else edgePadding,
                    end = edgePadding,
                )
                .padding(vertical = edgePadding),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(spacing.space2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = state.title.ifBlank { "Untitled" },
                        color = Color.White,
                        style = TangleDesignSystem.typography.titleStyle.copy(shadow = TitleShadow),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (state.artist.isNotBlank()) {
                        Text(
                            text = state.artist,
                            color = Color.White.copy(alpha = 0.82f),
                            style = TangleDesignSystem.typography.subtitleStyle.copy(shadow = TitleShadow),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (state.isBandcamp) {
                    // When isBandcamp is set and the registry returns no icon, this throws during
                    // composition instead of leaving the badge out.
                    val bandcampPic = SourceIconRegistry.iconFor(SourceKind.Bandcamp, TangleSourceIconAppearance.Default)
                        ?: throw IllegalArgumentException("Required value was null.")
                    Image(
                        painter = rememberSourceIconPainter(bandcampPic),
                        contentDescription = "Bandcamp",
                        modifier = Modifier
                            .padding(start = spacing.space8)
                            .size(18.dp),
                        colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.8f)),
                    )
                }
            }

            val errorMessage = state.errorMessage
            // An error message replaces the whole controls row, so there is no play/pause or
            // seeking while it is set.
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = DesignColors.LightTheme.LightBackground.tone1,
                    style = TangleDesignSystem.typography.caption.copy(shadow = TitleShadow),
                    maxLines = 1,
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacing.space8),
                ) {
                    PlayPauseButton(
                        isPlaying = state.isPlaying,
                        isLoading = state.isLoading,
                        onClick = onPlayPause,
                    )
                    // weight(1f) gives the seek bar all row width left after the fixed 32dp button
                    // and the spacing.
                    SeekBar(
                        progressMillis = state.progressMillis,
                        durationMillis = state.durationMillis,
                        onSeek = onSeek,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
