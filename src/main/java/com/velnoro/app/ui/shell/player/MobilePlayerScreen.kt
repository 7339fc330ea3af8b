package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Palettes

/**
 * The 56 dp touch target surrounds a 28 dp icon, so the tappable area is larger than the glyph.
 */
private val ButtonTouchTarget: Dp = 56.dp
private val ButtonHeight: Dp = 56.dp

@Composable
private fun MobilePlayerSkipButton(
    vector: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val clipForRipple = CircleShape
    // The modifier order matters: the clip comes before the click handler, so the ripple stays
    // inside the circle. When the button is disabled, alpha dims the whole button to 40%.
    val tangleIconClickable = (
        Modifier.size(ButtonTouchTarget).alpha(if (enabled) 1.0f else 0.4f).clip(clipForRipple)
            .tangleIconClickable(
                enabled = enabled,
                onClick = onClick
            )
        )
    // The icon passes a null contentDescription, so this label on the Box is what accessibility
    // services announce for the button.
    Box(
        modifier = (
            tangleIconClickable.semantics { setContentLabel(label, receiver = this) }
            ),
        contentAlignment = Alignment.Center
    ) {
        TangleIcon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Palettes.NeutralScale.BrandPalette.tone1
        )
    }
}

@Composable
private fun MobilePlayerPinnedRow(
    state: MobilePlayerUiState,
    progressMillis: Long,
    durationMillis: Long,
    onPlayPause: () -> Unit,
    onClick: () -> Unit
) {
    val timeText = formatTime(millis = progressMillis) + " / " + formatTime(millis = durationMillis)
    // Blank parts are dropped before joining, so a missing artist leaves only the time text, with
    // no dangling " · " separator.
    val trackDescription = listOf(state.artist, timeText).filter { it.isNotBlank() }.joinToString(separator = " · ")
    val modifier = (
        Modifier.fillMaxWidth().heightIn(min = ButtonHeight)
            .background(color = DesignColors.ContrastTheme.ContrastPrimary.SurfaceColors.tone1)
            .drawBehind {
                // Thin divider along the bottom edge.
                val width = size.width
                val height = size.height
                // A zero stroke width draws a hairline of one device pixel. With zero, lineY
                // equals the full height, so the line sits on the bottom edge.
                var strokeWidth = 0.dp.toPx()
                var lineY = height - strokeWidth
                drawLine(
                    color = DesignColors.ContrastTheme.ContrastPrimary.BorderColors.tone1,
                    start = Offset(x = 0.0f, y = lineY),
                    end = Offset(x = width, y = lineY),
                    strokeWidth = strokeWidth
                )
            }
        )
    // The whole row acts as one button. The nested play/pause button below has its own handler, so
    // taps on it go to onPlayPause instead of onClick.
    val tangleIconClickable = modifier.tangleClickable(
        role = Role.Button,
        onClick = onClick
    )
    Row(
        modifier = (
            tangleIconClickable
                .padding(
                    start = TangleDesignSystem.spacing.start,
                    top = 4.dp,
                    end = TangleDesignSystem.spacing.end,
                    bottom = 4.dp
                )
                .testTag(tag = "compact-full-player-pinned-now-playing")
            ),
        horizontalArrangement = Arrangement.spacedBy(space = TangleDesignSystem.spacing.gap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 40 dp artwork fits inside the 56 dp minimum row height together with the 4 dp top
        // and bottom padding.
        ArtworkImage(
            coverUrl = state.cover,
            size = 40.dp,
            cornerRadius = 4.dp,
            iconSize = TangleIconSize.Icon20
        )
        // Weight 1 lets the text column take the leftover width, so long titles are ellipsized
        // instead of pushing the play button off the row.
        Column(modifier = Modifier.weight(weight = 1.0f)) {
            val primaryNormal = TangleDesignSystem.typography.primary
            val typography = primaryNormal.copy(fontSize = 14.sp, lineHeight = 20.sp)
            TangleText(
                text = state.title,
                style = typography,
                color = Palettes.NeutralScale.BrandPalette.tone1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            val secondaryNormal = TangleDesignSystem.typography.secondary
            val typography2 = secondaryNormal.copy(fontSize = 12.sp, lineHeight = 16.sp)
            TangleText(
                text = trackDescription,
                style = typography2,
                color = Palettes.NeutralScale.BrandPalette.tone2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Play/pause is hidden in three cases: there is no title and no embed viewport, the embed
        // draws its own controls, or the player is loading.
        if (!((state.title.isBlank() && !state.showEmbedViewport) || state.controlsInEmbed || state.isLoading)) {
            val isPlaying = state.isPlaying
            val iPlayerIcons = PlayerIcons.instance
            // The icon and label show the action a tap will perform, so "Pause" appears while
            // playing.
            val vector = if (isPlaying) iPlayerIcons.pauseOutline else iPlayerIcons.playOutline
            val label = if (isPlaying) "Pause" else "Play"
            MobilePlayerIconButton(
                vector = vector,
                label = label,
                onClick = onPlayPause,
                tag = "mobile-player:pinned-play-pause",
                tint = Palettes.NeutralScale.BrandPalette.tone1
            )
        }
    }
}
