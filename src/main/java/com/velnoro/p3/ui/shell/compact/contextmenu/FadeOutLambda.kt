/*
 * Drives the held Animatable down to zero, suspending the caller until the tween ends.
 */
package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fade-out animation to 0f with an 80 ms tween. */
internal class FadeOutLambda(private val state: Animatable<Float, AnimationVector1D>) {
    suspend fun runSuspend() {
        // Another animateTo on this Animatable cancels this one.
        state.animateTo(
            0f,
            tween(80),
        )
    }
}
