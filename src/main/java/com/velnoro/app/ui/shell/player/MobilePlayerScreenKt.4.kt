package com.velnoro.app.ui.shell.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.Palettes

@Composable
private fun MobilePlayerControls(
    state: MobilePlayerUiState,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onDevicesClick: () -> Unit,
    onQueueClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("mobile-player:controls"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When device picking is off, a spacer of the same size keeps the outer SpaceBetween
        // layout from shifting the centre group sideways.
        if (state.canPickDevice) {
            MobilePlayerIconButton(
                icon = PlayerIcons.devices,
                contentDescription = "Play on another device",
                onClick = onDevicesClick,
                testTag = "ui-shell:shell:mobile-player:devices",
            )
        } else {
            Spacer(Modifier.size(ButtonSize))
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.controlGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (state.hasQueue) {
                PreviousTrackButton(state, onPrevious)
            } else {
                // The spacer matches ButtonTouchTarget so play/pause stays centred whether or not
                // previous/next are shown.
                Spacer(Modifier.size(ButtonTouchTarget))
            }

            PlayPauseButton(state, onPlayPause)

            if (state.hasQueue) {
                NextTrackButton(state, onNext)
            } else {
                Spacer(Modifier.size(ButtonTouchTarget))
            }
        }

        // Mirrors the left slot: hidden queue button is replaced by a ButtonSize spacer so both
        // ends stay balanced.
        if (state.hasQueue) {
            QueueButton(onQueueClick)
        } else {
            Spacer(Modifier.size(ButtonSize))
        }
    }
}

/**
 * Circular icon button built from `Box + tangleIconClickable + TangleIcon`,
 * so the raw `.size(ButtonSize)` is the only size source.
 */
@Composable
private fun MobilePlayerIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    testTag: String,
    tint: Long = Palettes.Brand.text,
) {
    // Order matters: size before clip sets the circle's bounds, and clip before the clickable
    // limits the ripple and hit area to the circle.
    val interactive = Modifier
        .size(ButtonSize)
        .clip(CircleShape)
        .tangleIconClickable(onIconClick = onClick)
        .semantics { setButtonDescription(contentDescription, this) }

    Box(
        modifier = interactive.testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(
            icon = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }
}

/**
 * Outer buttons are 48.dp while the centre spacers use 56.dp, so the two sizes are not
 * interchangeable.
 */
private val ButtonSize = 48.dp

private val ButtonTouchTarget = 56.dp
