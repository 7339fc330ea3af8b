/*
 * Wraps content in a horizontally draggable card that turns a drag into one of two PairSwipe
 * outcomes: Merge for rightward and KeepSeparate for leftward. Drag deltas move an Animatable
 * offset, which shifts (and optionally tilts) the content and sizes a SwipeHint revealed behind
 * it. When the drag ends, resolveSwipe decides from offset, velocity, measured width and a
 * density-scaled threshold. settleSwipe then animates or snaps the offset and invokes the latest
 * callback. While enabled, accessibility services get the same two outcomes as custom actions.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.graphicsLayer
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.CompositionFlags
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.shell.feedback.getSwipeThreshold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@Composable
fun CompactPairSwipe(
    key: Any?,
    enabled: Boolean,
    onSwipe: (PairSwipe) -> Unit,
    modifier: Modifier = Modifier,
    rotate: Boolean = false,
    overshoot: Boolean = false,
    hintOnTop: Boolean = false,
    showFill: Boolean = false,
    shape: Shape = RoundedCornerShape(16.dp),
    fillColor: Color = DesignColors.ContrastTheme.ContrastPrimary.tone1,
    content: @Composable BoxScope.() -> Unit,
) {
    // Read once per composition and passed into settleSwipe; when true, settling snaps instead of
    // animating.
    val isDark = CompositionFlags.prefersReducedMotion.current
    // Keyed on key, so each new key starts from a fresh Animatable at 0; its value is read during
    // composition, so every snap redraws the hint.
    val offsetX = remember(key) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Passed to settleSwipe as a state object rather than a captured float, so the overshoot
    // target uses the width current at settle time.
    val boxWidthState = remember { mutableFloatStateOf(0f) }
    var boxWidth by boxWidthState
    // Lets the long-lived semantics lambda and gesture coroutine call the newest onSwipe without
    // restarting when the caller passes a new lambda.
    val currentOnSwipe = rememberUpdatedState(onSwipe)
    // Width is recorded in pixels on layout and stays 0 until then, in which case progress is 0
    // and resolveSwipe relies on the threshold alone.
    val swipeGestureModifier = modifier
        .onSizeChanged { boxWidth = it.width.toFloat() }
        .semantics {
            // When disabled, no custom actions are set, so accessibility services cannot trigger a
            // decision.
            if (!enabled) return@semantics
            customActions = listOf(
                CustomAccessibilityAction("Merge") {
                    // Accessibility actions call the callback directly without moving the offset
                    // or running any settle animation.
                    currentOnSwipe.value(PairSwipe.Merge)
                    true
                },
                CustomAccessibilityAction("Keep separate") {
                    currentOnSwipe.value(PairSwipe.KeepSeparate)
                    true
                },
            )
        }
        .pointerInput(enabled, key) {
            // Keyed on enabled and key, so toggling either restarts this block; when disabled it
            // returns without installing a detector.
            if (!enabled) return@pointerInput
            val threshold = getSwipeThreshold().toPx()
            val velocityTracker = VelocityTracker()
            // The velocity tracker is reset at each drag start and fed every move; cancel settles
            // with null, returning the card home without a callback.
            detectHorizontalDragGestures(
                onDragStart = { velocityTracker.resetTracking() },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    scope.launch {
                        // Each move launches its own snap and deltas accumulate without clamping,
                        // so the card can be dragged past its own width.
                        offsetX.snapTo(offsetX.value + dragAmount)
                    }
                },
                onDragEnd = {
                    val velocityX = velocityTracker.calculateVelocity().x
                    val swipe = resolveSwipe(
                        offset = offsetX.value,
                        velocity = velocityX,
                        width = boxWidth,
                        threshold = threshold,
                    )
                    settleSwipe(scope, isDark, offsetX, overshoot, boxWidthState, currentOnSwipe, swipe)
                },
                onDragCancel = {
                    settleSwipe(scope, isDark, offsetX, overshoot, boxWidthState, currentOnSwipe, null)
                },
            )
        }

    Box(
        modifier = swipeGestureModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Progress reaches 1 at 30% of the width; e.g. width 1000px and offset 150px give 150 /
        // 300 = 0.5.
        val progress =
            if (boxWidth > 0f) min(1f, kotlin.math.abs(offsetX.value) / (boxWidth * 0.3f)) else 0f
        // The hint exists only while the card is displaced; a positive offset (dragged right)
        // shows Merge.
        if (offsetX.value != 0f) {
            SwipeHint(
                swipe = if (offsetX.value > 0f) PairSwipe.Merge else PairSwipe.KeepSeparate,
                progress = progress,
                width = abs(offsetX.value),
                hintOnTop = hintOnTop,
                showFill = showFill,
                shape = shape,
            )
        }
        Box(
            modifier = Modifier
                .graphicsLayer {
                    // Set inside graphicsLayer so dragging moves the card without re-measuring or
                    // re-laying out.
                    translationX = offsetX.value
                    if (rotate && boxWidth > 0f) {
                        // Tilt scales with offset as a fraction of width, capped at ±10 degrees;
                        // offset 500px on width 1000px gives 5 degrees.
                        rotationZ = (offsetX.value / boxWidth).coerceIn(-1f, 1f) * 10f
                    }
                }
                .then(
                    if (showFill && offsetX.value != 0f) {
                        // With showFill, the card gets a solid fillColor backing only while
                        // displaced.
                        Modifier.background(
                            color = fillColor,
                            shape = shape,
                        )
                    } else {
                        Modifier
                    },
                ),
        ) {
            content()
        }
    }
}

/**
 * Draws the hint behind the card, anchored on the side it uncovers: Merge at the start edge,
 * KeepSeparate at the end edge. With showFill the whole area is tinted; otherwise only a strip as
 * wide as the drag.
 */
@Composable
private fun BoxScope.SwipeHint(
    swipe: PairSwipe,
    progress: Float,
    width: Float,
    hintOnTop: Boolean,
    showFill: Boolean,
    shape: Shape,
) {
    val isMerge = swipe == PairSwipe.Merge
    val tone = if (isMerge) {
        DesignColors.ContrastTheme.ContrastSecondary.tone6
    } else {
        DesignColors.ContrastTheme.ContrastPrimary.tone7
    }
    val foreground = DesignColors.LightTheme.LightPrimary.tone1
    // Alpha is floored at 0.4 of the tone's alpha, so the colour shows as soon as dragging starts;
    // progress 0.2 still gives 40%.
    val fillColor = tone.copy(alpha = tone.alpha * progress.coerceIn(0.4f, 1f))
    // The offset arrives in pixels and is converted to dp for Modifier.width.
    val widthDp = with(androidx.compose.ui.platform.LocalDensity.current) { width.toDp() }
    // Semantics are cleared because the parent already exposes the Merge and Keep separate
    // actions.
    Box(
        modifier = Modifier
            .matchParentSize()
            .then(
                if (showFill) {
                    Modifier
                        .clip(shape)
                        .background(color = fillColor)
                } else {
                    Modifier
                },
            )
            .clearAndSetSemantics { },
        contentAlignment = if (isMerge) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        // The strip width equals the absolute offset, so it fills exactly the gap the card
        // uncovered.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(widthDp)
                .then(
                    if (showFill) {
                        Modifier
                    } else {
                        Modifier
                            .clip(shape)
                            .background(color = fillColor)
                    },
                )
                .testTag(
                    if (isMerge) {
                        "resolve-duplicates-swipe-hint-merge"
                    } else {
                        "resolve-duplicates-swipe-hint-keep-separate"
                    },
                ),
            contentAlignment = if (hintOnTop) Alignment.TopCenter else Alignment.Center,
        ) {
            // requiredWidth holds the label at 96dp even while the strip is narrower, so its
            // layout does not change as the strip grows.
            Column(
                modifier = Modifier
                    .padding(vertical = if (hintOnTop) 24.dp else 8.dp)
                    .requiredWidth(HINT_MIN_WIDTH)
                    .alpha(progress.coerceIn(0.3f, 1f)),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TangleIcon(
                    imageVector = if (isMerge) AppIcons.intersect else AppIcons.circlesThree,
                    contentDescription = null,
                    size = TangleIconSize.Icon24,
                    tint = foreground,
                )
                TangleText(
                    text = if (isMerge) "Merge" else "Keep\nseparate",
                    style = TangleDesignSystem.typography.label.copy(textAlign = TextAlign.Center),
                    color = foreground,
                )
            }
        }
    }
}

/**
 * Minimum commit distance as a fraction of width; also used as the progress divisor above.
 */
private const val HINT_FRACTION = 0.3f
private val HINT_MIN_WIDTH = 96.dp

/**
 * Returns null when the drag does not commit. The commit distance is the larger of threshold and
 * 30% of width: with threshold 150px and width 1000px it is 300px. A slow 200px drag gives null,
 * but 200px at 1500 px/s rightward gives Merge, since 200 ≥ 75 and the directions match.
 */
fun resolveSwipe(
    offset: Float,
    velocity: Float,
    width: Float,
    threshold: Float,
): PairSwipe? {
    val resolvedThreshold = max(threshold, width * HINT_FRACTION)
    // A fast fling in the drag direction counts once half the base threshold is reached.
    val flungFarEnough =
        abs(velocity) >= 1200f && abs(offset) >= threshold / 2 && (velocity > 0f) == (offset > 0f)
    if (abs(offset) < resolvedThreshold && !flungFarEnough) return null
    // Only the offset's sign picks the outcome; the direction check on the fling ensures a fling
    // against the drag cannot commit early.
    return if (offset > 0f) PairSwipe.Merge else PairSwipe.KeepSeparate
}

/**
 * Runs in the composition's coroutine scope, so the settle animation outlives the gesture.
 */
private fun settleSwipe(
    scope: CoroutineScope,
    isDark: Boolean,
    offsetX: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    overshoot: Boolean,
    boxWidth: MutableFloatState,
    currentOnSwipe: androidx.compose.runtime.State<(PairSwipe) -> Unit>,
    swipe: PairSwipe?,
) {
    scope.launch {
        // No decision: return the card to its resting position.
        if (swipe == null) {
            if (isDark) {
                offsetX.snapTo(0f)
            } else {
                offsetX.animateTo(0f, tween(200, easing = MotionTokens.Easings.emphasizedEasing))
            }
            return@launch
        }

        if (overshoot && !isDark) {
            // Flies 1.4 widths past the edge so the card fully leaves; Merge on width 1000px
            // targets 1400px, and the callback waits for this animation.
            val targetPx = (if (swipe == PairSwipe.Merge) 1 else -1) * boxWidth.floatValue * 1.4f
            offsetX.animateTo(targetPx, tween(120, easing = MotionTokens.Easings.fastOutLinearInEasing))
        } else if (!overshoot) {
            if (isDark) {
                offsetX.snapTo(0f)
            } else {
                // Launched as a child so the callback below fires immediately instead of after the
                // 200ms return.
                launch {
                    offsetX.animateTo(0f, tween(200))
                }
            }
        }
        // After an overshoot the offset stays at its off-screen target; in this code only a new
        // key (a fresh Animatable) brings it back to 0.
        currentOnSwipe.value(swipe)
    }
}
