/*
 * Holds a vertical offset that a nested-scroll parent drives, capped at maxOffset, and animates it
 * when collapsing, expanding or settling. onPreScroll lets the offset take delta before the child
 * scrolls, onPostScroll takes what the child left, and onPostFling settles via
 * SwipeOffsetCalculator. The offset is snapshot state, so readers of clampedOffset and progress
 * recompose when it changes.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

@Stable
internal class ScrollOffsetState {
    /**
     * Chooses an 80 ms tween over a spring, read each time animateOffsetTo builds its spec.
     */
    var useTween: Boolean = false
    /**
     * Plain field, not snapshot state: changing it alone triggers no recomposition, yet
     * clampedOffset re-reads it on every access.
     */
    var maxOffset: Float = 0f
    private var offset by mutableFloatStateOf(0f)
    var minOffset by mutableFloatStateOf(0f)

    val connection: NestedScrollConnection = ScrollOffsetConnection()

    /**
     * Turns the pinned infinity back into a number: with offset ∞ and maxOffset 120 this gives
     * 120, and if maxOffset later drops to 80 it gives 80.
     */
    val clampedOffset: Float
        get() = offset.coerceAtMost(maxOffset)

    val progress: Float
        get() = com.velnoro.player.ui.shell.compact.SwipeOffsetCalculator.progressFraction(
            clampedOffset,
            minOffset,
        )

    // Reaching the maximum pins the offset at infinity, so clampedOffset keeps following maxOffset.
    private fun updateOffset(newValue: Float) {
        // With maxOffset at 0 nothing is pinned and values are stored as given.
        offset = if (maxOffset > 0f && newValue >= maxOffset) Float.POSITIVE_INFINITY else newValue
    }

    private suspend fun animateOffsetTo(target: Float) {
        val start = clampedOffset
        // Skips animating but still stores target, which pins to infinity when target equals a
        // positive maxOffset.
        if (start == target) {
            updateOffset(target)
            return
        }

        // Starts from clampedOffset, never the raw offset, so Animatable is never handed infinity.
        val animatable = Animatable(start)
        val spec: FiniteAnimationSpec<Float> =
            if (useTween) tween(durationMillis = 80) else spring(stiffness = 700f)
        animatable.animateTo(target, spec) {
            updateOffset(value)
        }
        // Reached only if animateTo finishes without cancellation; stores the exact target.
        updateOffset(target)
    }

    suspend fun settle() {
        val current = clampedOffset
        val settled = com.velnoro.player.ui.shell.compact.SwipeOffsetCalculator.coerceOffset(
            current,
            maxOffset,
        )
        if (settled != current) animateOffsetTo(settled)
    }

    suspend fun collapse() {
        // Checks the raw offset, so a pinned infinity counts and animation begins from
        // clampedOffset.
        if (offset > 0f) animateOffsetTo(0f)
    }

    suspend fun expand() {
        if (maxOffset > 0f && clampedOffset < maxOffset) animateOffsetTo(maxOffset)
    }

    private inner class ScrollOffsetConnection : NestedScrollConnection {
        /**
         * Runs before the child scrolls, so the offset claims its share of the delta first,
         * bounded by maxOffset.
         */
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            val (newOffset, consumedY) = com.velnoro.player.ui.shell.compact.SwipeOffsetCalculator.resolveOffsetsWithLimit(
                clampedOffset,
                maxOffset,
                available.y,
            )
            if (consumedY == 0f) return Offset.Zero
            updateOffset(newOffset)
            return Offset(0f, consumedY)
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // Only delta the child left over arrives here; no limit is passed, and updateOffset
            // pins anything at or past maxOffset.
            val (newOffset, consumedY) = com.velnoro.player.ui.shell.compact.SwipeOffsetCalculator.resolveOffsets(
                clampedOffset,
                available.y,
            )
            if (consumedY == 0f) return Offset.Zero
            updateOffset(newOffset)
            return Offset(0f, consumedY)
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // Returning Velocity.Zero reports none consumed, leaving all remaining velocity to
            // ancestors.
            settle()
            return Velocity.Zero
        }
    }
}
