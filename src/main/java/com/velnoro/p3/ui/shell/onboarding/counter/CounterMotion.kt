package com.velnoro.p3.ui.shell.onboarding.counter

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

/**
 * Timings (in milliseconds) and easings for the onboarding counter intro.
 * Each cover's segments are staggered by its index.
 */
internal object CounterMotion {
    /** Start of the cover at [index], staggered by 90 ms per cover after the first. */
    fun staggerDelay(index: Int): Int =
        460 +
        90 * (index - 1).coerceAtLeast(0) +
        520

    /**
     * With index 0: 980 + 560 = 1540.
     */
    fun midDelay(index: Int): Int =
        staggerDelay(index) + 560

    /**
     * With index 0: 1540 + 820 = 2360.
     */
    fun endDelay(index: Int): Int =
        midDelay(index) + 820

    /** Overall length of the sequence for the cover at [index]. */
    fun totalDuration(index: Int): Int =
        staggerDelay(index) + 560 + 820 + 320

    /**
     * These come from the shared motion tokens, so changes there also change this intro.
     */
    val emphasizedEasing: Easing = MotionTokens.Easings.emphasizedEasing
    val standardEasing: Easing = MotionTokens.Easings.fastOutLinearInEasing
    /**
     * The second control point's y exceeds 1, so values briefly pass the target before settling.
     */
    val overshootEasing: Easing = CubicBezierEasing(0.34f, 1.32f, 0.64f, 1f)
}
