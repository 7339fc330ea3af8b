/*
 * Draws a small circular progress ring for notifications on a Canvas. Determinate shows an arc
 * over a full track, filled in proportion to progress. Indeterminate shows a 270-degree arc that
 * spins by rotating the whole layer. One infinite transition supplies both a rotation angle and a
 * looping fill factor, and the appearance and motion flags pick which one turns into the rotation
 * and sweep read by the draw block.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun TangleNotificationProgress(
    appearance: TangleNotificationProgressAppearance = TangleNotificationProgressAppearance.Determinate,
    progress: Float = 0f,
    modifier: Modifier = Modifier,
    size: Dp = SizeTokens.IconSizes.size20,
    reducedMotion: Boolean = false,
    animateProgress: Boolean = false,
) {
    // Both animated values run on this one transition whatever the appearance; a value that is not
    // selected below is simply ignored.
    val infiniteTransition = rememberInfiniteTransition(label = "notification-progress")
    val indeterminateRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1_000,
                easing = MotionTokens.Easings.linearEasing,
            ),
        ),
        label = "notification-progress-rotation",
    )
    // Rises from 0 to 1 over the first second, holds until 1.5 s, falls back to 0 by 2 s, then
    // repeats. Because it scales progress, progress 0.6 makes the arc grow to 216 degrees, pause,
    // and shrink.
    val determinateProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 2_000
                0f at 0 using MotionTokens.Easings.standardEasing
                1f at 1_000 using MotionTokens.Easings.standardEasing
                1f at 1_500
                0f at 2_000 using MotionTokens.Easings.linearOutSlowInEasing
            },
        ),
        label = "notification-progress-determinate",
    )
    // Only Indeterminate with motion allowed spins, so under reduced motion the 270-degree arc
    // stays still at the top.
    val rotation = when {
        appearance == TangleNotificationProgressAppearance.Indeterminate && !reducedMotion -> indeterminateRotation

        else -> 0f
    }
    val sweepAngle = when (appearance) {
        TangleNotificationProgressAppearance.Indeterminate -> 270f
        TangleNotificationProgressAppearance.Determinate -> {
            // The looping fill only plays when motion is allowed and requested
            val fill = if (!reducedMotion && animateProgress) {
                // The clamp happens before scaling, so an input such as 1.4 loops up to a full
                // circle rather than past it.
                determinateProgress * progress.coerceIn(0f, 1f)
            } else {
                // Without the loop the fill is static. For example, progress 0.25 gives a
                // 90-degree sweep and -0.3 gives an empty arc.
                progress.coerceIn(0f, 1f)
            }
            fill * 360f
        }
    }

    Canvas(
        modifier = modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation },
    ) {
        // The stroke stays 4 dp at every size. The arc is inset by half the stroke and shrunk by a
        // full stroke, so the ring stays inside the bounds, and minDimension keeps it circular
        // when the modifier makes the canvas non-square.
        val strokeWidth = 4.dp.toPx()
        val arcDiameter = this.size.minDimension - strokeWidth
        val topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f)
        val arcSize = Size(arcDiameter, arcDiameter)
        val trackColor = DesignColors.ContrastTheme.ContrastPrimary.tone7
        val indicatorColor = DesignColors.ContrastTheme.ContrastSecondary.tone8

        // The grey full-circle track appears only for Determinate, so Indeterminate shows the
        // moving arc alone.
        if (appearance == TangleNotificationProgressAppearance.Determinate) {
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = strokeWidth),
            )
        }
        // Starting at -90 degrees puts the arc's origin at twelve o'clock, and the fill grows
        // clockwise from there with rounded ends.
        drawArc(
            color = indicatorColor,
            startAngle = -90f,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )
    }
}

/**
 * [TangleNotificationProgress] under the name its other callers use: [indeterminate] forces the
 * Indeterminate appearance and [animated] loops the determinate fill; motion follows
 * [LocalReduceMotion].
 */
@Composable
fun TangleProgressIndicator(
    appearance: TangleNotificationProgressAppearance = TangleNotificationProgressAppearance.Determinate,
    progress: Float = 0f,
    modifier: Modifier = Modifier,
    size: Dp = SizeTokens.IconSizes.size20,
    indeterminate: Boolean = false,
    animated: Boolean = false,
) = TangleNotificationProgress(
    appearance = if (indeterminate) TangleNotificationProgressAppearance.Indeterminate else appearance,
    progress = progress,
    modifier = modifier,
    size = size,
    reducedMotion = LocalReduceMotion.current,
    animateProgress = animated,
)
