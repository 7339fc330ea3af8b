package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Resets the animated value to 0f with an 80 ms tween. */
internal class ResetOutLambda(private val state: Animatable<Float, AnimationVector1D>) {
    suspend fun runSuspend() {
        // Uses the same 80 ms length as the other exit animations.
        state.animateTo(
            0f,
            tween(80),
        )
    }
}
