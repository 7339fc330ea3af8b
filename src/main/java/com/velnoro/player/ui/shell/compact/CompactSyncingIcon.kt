/*
 * Draws a clockwise-arrows icon that spins continuously, or holds still when paused. The angle
 * comes from an infinite transition and is applied in a graphics layer, so each frame changes only
 * the layer's rotation and does not rebuild the icon.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

@Composable
fun CompactSyncingIcon(
    modifier: Modifier = Modifier,
    size: TangleIconSize = TangleIconSize.Icon16,
    paused: Boolean = false,
) {
    // When paused, no transition is created, so rotation is null and the icon rests at 0 degrees.
    // Unpausing creates a new transition that starts again from 0.
    val rotation = if (paused) {
        null
    } else {
        rememberInfiniteTransition(label = "compactSyncIcon").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1000, easing = LinearEasing),
            ),
            label = "compactSyncIconRotation",
        )
    }

    TangleIcon(
        vector = AppIcons.arrowsClockwise(),
        contentDescription = "Syncing",
        modifier = modifier
            .graphicsLayer {
                // The state is read inside the layer block, so the read happens at draw time.
                this.rotationZ = rotation?.value ?: 0f
            }
            .testTag("compact-syncing-icon"),
        size = size,
        tint = DesignColors.LightTheme.LightSecondary.tone2,
    )
}
