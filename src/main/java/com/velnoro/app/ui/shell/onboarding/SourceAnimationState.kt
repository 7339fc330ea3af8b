package com.velnoro.app.ui.shell.onboarding

import androidx.compose.animation.core.Animatable

// Animated offset, alpha and scale of a single source tile, keyed by id.
internal class SourceAnimationState(
    val id: String,
    initialOffset: Float,
    initiallyVisible: Boolean,
) {
    /**
     * Starts at the given offset so a tile can slide in from its initial position.
     */
    val offsetAnimation = Animatable(initialOffset)
    /**
     * Hidden tiles start fully transparent and fade in; visible ones start opaque.
     */
    val alphaAnimation = Animatable(if (initiallyVisible) 1f else 0f)
    val scaleAnimation = Animatable(1f)
}
