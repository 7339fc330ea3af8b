/*
 * Tracks how far a collapsible panel is pushed down, from 0 (expanded) to maxHeight (collapsed).
 * The offset is driven by nested scroll events, direct drags and timed animations. The connection
 * from nestedScrollConnection passes scroll deltas to dragBy and hands flings to settleAfterFling,
 * which decides whether to collapse or return to 0. Every animation goes through animateOffsetTo,
 * which cancels the running job first, so only one animation writes offset at a time.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives a vertical offset between 0 and [maxHeight] that follows nested scrolling and flings.
 */
@Stable
class NestedScrollOffsetState(
    initialOffsetPx: Float,
    private val scope: CoroutineScope,
) {
    /**
     * Until this is set, dragBy clamps every move to 0 and progress reports 0.
     */
    var maxHeight: Float by mutableFloatStateOf(0f)

    var offset: Float by mutableFloatStateOf(initialOffsetPx)
        private set

    /**
     * When true, every animation jumps straight to its target and runs its completion callback
     * synchronously.
     */
    var skipAnimations: Boolean = false

    var enabled: Boolean = true

    /**
     * With the default of Float.MAX_VALUE, velocity alone never triggers a collapse until a finite
     * value is assigned.
     */
    var velocityThreshold: Float = Float.MAX_VALUE

    var onCollapsed: () -> Unit = {}

    private var animationJob: Job? = null

    /**
     * Example: maxHeight 200 and offset 50 give 1 - 0.25 = 0.75.
     */
    val progress: Float
        get() = if (maxHeight <= 0f) 0f else (1f - offset / maxHeight).coerceIn(0f, 1f)

    fun collapseThen(onComplete: () -> Unit) {
        animateOffsetTo(maxHeight, durationMillis = 200, onComplete = onComplete)
    }

    fun snapAndExpand() {
        // Jumping to maxHeight first means the expansion always starts from fully collapsed, even
        // if another animation was partway through.
        offset = maxHeight
        animateOffsetTo(0f, durationMillis = 300)
    }

    fun expand() {
        animateOffsetTo(0f, durationMillis = 300)
    }

    fun snapToMaxOffset() {
        cancelAnimation()
        offset = maxHeight
    }

    fun cancelAnimation() {
        animationJob?.cancel()
        animationJob = null
    }

    fun dragBy(delta: Float): Float {
        // Example: with offset 180, maxHeight 200 and delta 50, the result clamps to 200, so only
        // 20 is reported as consumed.
        val next = (offset + delta).coerceIn(0f, maxHeight.coerceAtLeast(0f))
        val consumed = next - offset
        offset = next
        return consumed
    }

    fun settleAfterFling(velocity: Float) {
        // Collapse if the panel is past 35% of maxHeight (above 70 when maxHeight is 200). Also
        // collapse on a downward fling faster than velocityThreshold, as long as the panel has
        // moved at all.
        val shouldCollapse = (offset > (maxHeight * 0.35f)) ||
            (velocity > velocityThreshold && offset > 0f)

        if (enabled && shouldCollapse) {
            animateOffsetTo(maxHeight, durationMillis = 200) {
                onCollapsed()
            }
        } else if (offset > 0f) {
            animateOffsetTo(0f, durationMillis = 200)
        }
    }

    fun nestedScrollConnection(): NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // Only upward scroll is taken before the child sees it, and only while the panel is
            // pushed down. Scrolling up therefore pulls the panel back toward 0 first.
            if (!enabled || available.y >= 0f || offset <= 0f) {
                return Offset.Zero
            }
            cancelAnimation()
            val consumed = dragBy(available.y)
            return Offset(0f, consumed)
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // Downward scroll that the child left unused, from direct touch only, pushes the panel
            // toward maxHeight. Leftovers from flings are ignored.
            if (!enabled || source != NestedScrollSource.UserInput || available.y <= 0f) {
                return Offset.Zero
            }
            cancelAnimation()
            val itemsConsumed = dragBy(available.y)
            return Offset(0f, itemsConsumed)
        }

        override suspend fun onPreFling(available: Velocity): Velocity {
            // Claiming the whole velocity while the panel is offset stops the child from flinging
            // as the panel settles.
            if (offset <= 0f) return Velocity.Zero
            settleAfterFling(available.y)
            return available
        }
    }

    private fun animateOffsetTo(
        target: Float,
        durationMillis: Int,
        onComplete: () -> Unit = {},
    ) {
        // A new request replaces any running animation, and the replaced animation's onComplete
        // never fires.
        cancelAnimation()
        if (skipAnimations) {
            offset = target
            onComplete()
            return
        }
        animationJob = scope.launch {
            animate(
                initialValue = offset,
                targetValue = target,
                animationSpec = tween(
                    durationMillis = durationMillis,
                    easing = MotionTokens.Easings.EmphasizedEasing,
                ),
            ) { value, _ ->
                offset = value
            }
            // Reached only when animate returns normally. A cancelled job throws before this line.
            onComplete()
        }
    }
}
