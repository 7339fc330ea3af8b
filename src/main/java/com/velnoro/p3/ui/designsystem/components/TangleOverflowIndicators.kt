/*
 * Draws a fading edge indicator for a horizontally scrolling row that scrolls the row while the
 * pointer hovers over its caret button. The indicator fades in and out over 120 ms as `visible`
 * changes, and it stays composed until the fade-out ends. The button and the indicator share one
 * interaction source, so hover on the button starts a loop that moves `scrollState` in small pixel
 * steps until the bound is reached. Direction chooses the gradient, the caret and which side the
 * button sits on.
 */
package com.velnoro.p3.ui.designsystem.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import kotlinx.coroutines.delay

/**
 * Meant to sit inside a Box next to the scrolling content. `maxScroll` is the upper bound for the
 * scroll steps, and `height` null means fill the parent's height.
 */
@Composable
fun BoxScope.TangleHorizontalOverflowIndicator(
    direction: TangleHorizontalOverflowDirection,
    visible: Boolean,
    maxScroll: Int,
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    height: Dp? = null,
    buttonWidth: Dp = TangleDesignSystem.spacing.space40,
    overlay: Boolean = false,
) {
    // `shown` is separate from `visible` so the indicator stays on screen while alpha animates
    // down to 0.
    var shown by remember { mutableStateOf(false) }
    val alpha = remember { Animatable(0f) }
    // When `visible` or `direction` changes, the running animation is cancelled and a new one
    // starts from the current alpha rather than from 0 or 1.
    LaunchedEffect(visible, direction) {
        if (visible) {
            shown = true
            alpha.animateTo(
                1f,
                animationSpec = tween(120, easing = MotionTokens.Easings.linearEasing),
            )
        } else {
            alpha.animateTo(
                0f,
                animationSpec = tween(120, easing = MotionTokens.Easings.linearEasing),
            )
            // This runs only after the fade-out finishes. If `visible` turns true mid-fade, this
            // effect is cancelled and `shown` stays true.
            shown = false
        }
    }
    // Everything below is skipped while hidden, so the remembered interaction source and hover
    // state are dropped and recreated on the next show.
    if (!shown) return

    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // One step is `space8` rounded to whole pixels at the current density.
    val scrollStepPx = with(LocalDensity.current) { TangleDesignSystem.spacing.space8.roundToPx() }
    // Keeps scrolling in steps while the button is hovered, until the scroll bound is reached.
    LaunchedEffect(hovered, direction, maxScroll) {
        while (hovered) {
            val delta = when (direction) {
                TangleHorizontalOverflowDirection.Left -> -scrollStepPx
                TangleHorizontalOverflowDirection.Right -> scrollStepPx
            }
            // With maxScroll 100, value 95 and a step of 8, Right gives 103, which is clamped to
            // 100. The next pass gives 100 again, so the loop breaks; Left at 0 breaks at once the
            // same way.
            val nextValue = (scrollState.value + delta).coerceIn(0, maxScroll)
            if (nextValue == scrollState.value) break
            scrollState.scrollTo(nextValue)
            // The 16 ms pause paces the loop at about one step per 16 ms.
            delay(16)
        }
    }

    val background = DesignColors.Background.Neutral.surface
    // The gradient is opaque at the outer edge and clear toward the content, so items seem to fade
    // under the indicator.
    val indicatorBrush = when (direction) {
        TangleHorizontalOverflowDirection.Left -> Brush.horizontalGradient(
            colors = listOf(background, Color.Transparent),
        )
        TangleHorizontalOverflowDirection.Right -> Brush.horizontalGradient(
            colors = listOf(Color.Transparent, background),
        )
    }
    val icon = when (direction) {
        TangleHorizontalOverflowDirection.Left -> AppIcons.caretLeft
        TangleHorizontalOverflowDirection.Right -> AppIcons.caretRight
    }
    val contentAlignment = when (direction) {
        TangleHorizontalOverflowDirection.Left -> Alignment.CenterStart
        TangleHorizontalOverflowDirection.Right -> Alignment.CenterEnd
    }

    // Alpha is read inside the layer block, so the fade redraws the layer without recomposing this
    // function.
    Box(
        modifier = modifier.graphicsLayer { this.alpha = alpha.value },
        contentAlignment = contentAlignment,
    ) {
        // In overlay mode, one gradient strip of `buttonWidth` holds a transparent button at its
        // outer edge. Otherwise a Row places an opaque button at the outer edge, followed by the
        // gradient strip toward the content.
        if (overlay) {
            Box(
                modifier = Modifier
                    .withIndicatorSize(width = buttonWidth, height = height)
                    .background(indicatorBrush),
                contentAlignment = Alignment.TopStart,
            ) {
                TangleHorizontalOverflowButton(
                    icon = icon,
                    iconColor = DesignColors.Effects.EffectColors.focusRing,
                    backgroundColor = Color.Transparent,
                    interactionSource = interactionSource,
                    height = height,
                    modifier = Modifier.align(
                        if (direction == TangleHorizontalOverflowDirection.Left) {
                            Alignment.CenterStart
                        } else {
                            Alignment.CenterEnd
                        },
                    ),
                )
            }
        } else {
            Row(
                modifier = Modifier.withIndicatorSize(width = null, height = height),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (direction == TangleHorizontalOverflowDirection.Left) {
                    TangleHorizontalOverflowButton(
                        icon = icon,
                        iconColor = DesignColors.Effects.EffectColors.focusRing,
                        backgroundColor = background,
                        interactionSource = interactionSource,
                        height = height,
                    )
                    Box(
                        modifier = Modifier
                            .withIndicatorSize(width = buttonWidth, height = height)
                            .background(indicatorBrush),
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .withIndicatorSize(width = buttonWidth, height = height)
                            .background(indicatorBrush),
                    )
                    TangleHorizontalOverflowButton(
                        icon = icon,
                        iconColor = DesignColors.Effects.EffectColors.focusRing,
                        backgroundColor = background,
                        interactionSource = interactionSource,
                        height = height,
                    )
                }
            }
        }
    }
}

/**
 * Null `height` fills the parent's height, and null `width` leaves the width to the content.
 */
private fun Modifier.withIndicatorSize(
    width: Dp?,
    height: Dp?,
): Modifier = when {
    height == null && width == null -> fillMaxHeight()
    // `width` is non-null here because the first branch took the case where both are null.
    height == null -> width(width!!).fillMaxHeight()
    width == null -> height(height)
    else -> width(width).height(height)
}

/**
 * A fixed `space24`-wide caret box. Its `hoverable` reports to the caller's interaction source,
 * which is what starts the scroll loop in the indicator.
 */
@Composable
private fun TangleHorizontalOverflowButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    iconColor: Color,
    backgroundColor: Color,
    interactionSource: MutableInteractionSource,
    height: Dp?,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .withIndicatorSize(width = TangleDesignSystem.spacing.space24, height = height)
            .background(backgroundColor)
            .hoverable(interactionSource)
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(
            vector = icon,
            contentDescription = null,
            modifier = Modifier.size(SizeTokens.IconSizes.size20),
            tint = iconColor,
        )
    }
}
