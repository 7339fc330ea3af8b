/*
 * Draws a rounded progress track with a filled segment sized by progress, optionally overlaid with
 * a sliding gradient shimmer. TangleProgressBar picks the track height and a shimmer position,
 * then lets TangleProgressBarContent size the fill from the measured maximum width. drawShimmer
 * builds the gradient brush inside a draw cache, and drawShimmerOverlay paints it on top of the
 * fill. The shimmer position comes from an infinite linear animation that runs from 0 to 1 every
 * 1000 ms and then restarts.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.Dimens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

@Composable
fun TangleProgressBar(
    modifier: Modifier = Modifier,
    progress: Float = 1f,
    showShimmer: Boolean = false,
    size: TangleProgressBarSize = TangleProgressBarSize.Medium,
    isStatic: Boolean = false,
    minWidth: Dp = SizeTokens.CornerRadii.size24,
) {
    // A static bar keeps the shimmer at its start position instead of animating it.
    val shimmerPosition = if (isStatic) {
        0f
    } else {
        // Reading value during composition makes this composable recompose on each animation
        // frame, so a fresh position reaches the draw code each time.
        rememberInfiniteTransition(label = "tangle-progress-bar-shimmer")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "tangle-progress-bar-shimmer-position",
            ).value
    }
    val shape = RoundedCornerShape(Dimens.spacingMax)
    // Only the height depends on size; the corner shape and the colours are the same for both
    // sizes.
    val height = when (size) {
        TangleProgressBarSize.Small -> SizeTokens.CornerRadii.radius6
        TangleProgressBarSize.Medium -> SizeTokens.CornerRadii.radius8
    }
    val backgroundColor = DesignColors.ContrastTheme.ContrastPrimary.instance.tone7
    // BoxWithConstraints provides maxWidth, which sets the fill width and also serves as the
    // shimmer's gradient period in pixels.
    BoxWithConstraints(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(color = backgroundColor, shape = shape),
    ) { TangleProgressBarContent(progress, minWidth, shape, shimmerPosition, showShimmer, this) }
}

@Composable
private fun BoxWithConstraintsScope.TangleProgressBarContent(
    progress: Float,
    minWidth: Dp,
    shape: RoundedCornerShape,
    shimmerPosition: Float,
    showShimmer: Boolean,
    scope: BoxWithConstraintsScope,
) {
    val density = LocalDensity.current
    val layoutWidthPx = with(density) { scope.maxWidth.toPx() }
    // If progress is zero or negative, the width is 0. Otherwise progress is clamped to 0..1,
    // raised to at least minWidth, and capped at maxWidth. For example, with a maxWidth of 200dp
    // and progress 0.5, the width is 100dp. Progress 3 gives the full 200dp.
    val width = when {
        (progress <= 0f) -> 0.dp

        else ->
            (scope.maxWidth * progress.coerceIn(0f, 1f))
                .coerceAtLeast(minWidth)
                .coerceAtMost(scope.maxWidth)
    }
    when {
        (width > 0.dp) -> Box(
            modifier = Modifier.width(width)
                .fillMaxHeight()
                .clip(shape)
                .background(color = DesignColors.ContrastTheme.ContrastSecondary.instance.tone8, shape = shape)
                .drawWithCache { drawShimmer(shimmerPosition, layoutWidthPx, showShimmer, this) },
        )
    }
}

private fun CacheDrawScope.drawShimmer(shimmerPosition: Float, widthPx: Float, showShimmer: Boolean, scope: CacheDrawScope): DrawResult {
    // The gradient spans the full track width, not just the filled part, and TileMode.Repeated
    // tiles it. With position 0.25 and a 400px track, startX is -100 and endX is 300, so the
    // highlight slides right as the position grows and wraps each cycle.
    val brush = Brush.horizontalGradient(
        colorStops = arrayOf(
            0f to DesignColors.ContrastTheme.ContrastSecondary.instance.tone8.copy(alpha = 0.4f),
            0.50481f to DesignColors.ContrastTheme.ContrastPrimary.instance.tone9.copy(alpha = 0.4f),
            1f to DesignColors.ContrastTheme.ContrastSecondary.instance.tone8.copy(alpha = 0.4f),
        ),
        startX = (shimmerPosition - 1) * widthPx,
        endX = shimmerPosition * widthPx,
        tileMode = TileMode.Repeated,
    )
    // The brush is built even when showShimmer is false; only the overlay drawing is skipped.
    return scope.onDrawWithContent { drawShimmerOverlay(showShimmer, brush, this) }
}

private fun ContentDrawScope.drawShimmerOverlay(showShimmer: Boolean, brush: Brush, scope: ContentDrawScope) {
    // The fill is drawn before the rectangle, so the shimmer sits on top of it. The rectangle
    // covers the fill box, and the earlier clip keeps it inside the rounded shape.
    scope.drawContent()
    if (showShimmer) {
        scope.drawRect(brush = brush)
    }
}
