/*
 * Makes a composable swipeable sideways to dismiss it. A pointer-input loop follows each drag and
 * takes it over only once horizontal travel passes touch slop and outweighs vertical travel. It
 * writes the running offset into a float state, and a graphics layer reads that state as
 * translationX. On release, exceedsThreshold chooses between dismissing and returning to zero.
 * Outside instant mode, both outcomes animate on a composition-scoped coroutine: a 120 ms fling to
 * the full width, or a 200 ms settle back. The dismiss callback runs only after the offset has
 * been reset to zero.
 */
package com.velnoro.p3.ui.shell.feedback

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * This value is only a floor: exceedsThreshold raises the required distance to 30% of the measured
 * width when that is larger.
 */
private val SwipeThreshold = 56.dp

/** The same floor for the compact pair swipe, which dismisses the same way. */
fun getSwipeThreshold(): Dp = SwipeThreshold

/**
 * Horizontal swipe-to-dismiss.
 * When [instant] is set, the offset is reset and dismissal fires without animation.
 * [undoCauseId] (the id of the dismissed message) keys the remembered offset state.
 */
fun Modifier.swipeToDismissFeedback(
    enabled: Boolean,
    instant: Boolean,
    onDismiss: () -> Unit,
    undoCauseId: String
): Modifier = composed {
    // The animations are launched after the gesture block has moved on, so they run in this
    // composition scope and are cancelled when the modifier leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on the id, so a new id starts a fresh offset at zero instead of inheriting a
    // half-swiped position.
    val offsetState = remember(undoCauseId) { mutableFloatStateOf(0f) }
    // The running gesture loop is only restarted by enabled, instant or the id, so it reads the latest
    // callback through this state.
    val onDismissState = rememberUpdatedState(onDismiss)

    // The offset is read inside the graphicsLayer lambda, so each drag frame invalidates only the
    // layer and does not recompose.
    this
        .graphicsLayer { translationX = offsetState.floatValue }
        .pointerInput(enabled, instant, undoCauseId) {
            // When disabled, no gesture handling is installed, and the offset stays at whatever
            // value it last held.
            if (!enabled) return@pointerInput
            val threshold = SwipeThreshold.toPx()
            awaitEachGesture {
                // A down that a child has already consumed, such as one on a button, can still
                // start a swipe.
                val down = awaitFirstDown(requireUnconsumed = false)
                var totalX = 0f
                var totalY = 0f
                var started = false
                val touchSlop = viewConfiguration.touchSlop
                drag(down.id) { change ->
                    val dx = change.positionChange().x
                    val dy = change.positionChange().y
                    totalX += dx
                    totalY += dy
                    // Example with a touch slop of 8 px: totals of x = 10, y = 4 start the swipe,
                    // while x = 10, y = 12 do not. Once started, the swipe stays started for the
                    // rest of the drag.
                    if (!started && abs(totalX) > touchSlop && abs(totalX) > abs(totalY)) {
                        started = true
                    }
                    if (started) {
                        // Events are consumed only after the swipe has started, so vertical drags
                        // still reach scrolling parents.
                        change.consume()
                        // The offset is the full total, including travel made before the slop was
                        // crossed.
                        offsetState.floatValue = totalX
                    }
                }
                // Taps and vertical drags end here and leave the offset untouched.
                if (!started) return@awaitEachGesture
                val width = size.width.toFloat()
                val current = offsetState.floatValue
                val exceeded = exceedsThreshold(current, width, threshold)
                if (exceeded) {
                    if (instant) {
                        offsetState.floatValue = 0f
                        onDismissState.value.invoke()
                    } else {
                        val target = if (current >= 0f) width else -width
                        scope.launch {
                            val anim = Animatable(current)
                            anim.animateTo(
                                targetValue = target,
                                animationSpec = tween(
                                    durationMillis = 120,
                                    easing = MotionTokens
                                        .Easings
                                        .fastOutLinearIn
                                )
                            ) {
                                offsetState.floatValue = value
                            }
                            // The offset is reset before the callback so that an item which stays
                            // composed is not left off-screen.
                            offsetState.floatValue = 0f
                            onDismissState.value.invoke()
                        }
                    }
                } else {
                    if (instant) {
                        offsetState.floatValue = 0f
                    } else {
                        scope.launch {
                            val anim = Animatable(current)
                            anim.animateTo(
                                targetValue = 0f,
                                animationSpec = tween(
                                    durationMillis = 200,
                                    easing = MotionTokens
                                        .Easings
                                        .emphasized
                                )
                            ) { offsetState.floatValue = value }
                        }
                    }
                }
            }
        }
}

internal fun exceedsThreshold(offset: Float, width: Float, threshold: Float): Boolean {
    // Example with 154 px as the threshold: width 1000 needs 300, width 400 needs 154, and width 0
    // (not yet measured) falls back to 154. An offset exactly equal to the minimum counts as
    // exceeded.
    val minSwipe = if (width <= 0f) threshold else maxOf(threshold, width * 0.3f)
    return abs(offset) >= minSwipe
}
