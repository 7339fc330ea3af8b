/*
 * Animates the held Animatable up to one, choosing a short tween or a bouncier spring by the quick
 * flag.
 */
package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Scale-in animation to 1f: an 80 ms tween when [quick], otherwise a spring. */
internal class ScaleInLambda(private val state: Animatable<Float, AnimationVector1D>, private val quick: Boolean) {
    suspend fun runSuspend() {
        state.animateTo(
            1f,
            if (quick) {
                tween(80)
            } else {
                // A damping ratio below 1 lets the value overshoot 1f briefly before settling.
                spring(dampingRatio = 0.72f, stiffness = 400f)
            },
        )
    }
}
