package com.velnoro.p3.ui.shell.onboarding.orbit

/**
 * Composition-level animation values supplied by the caller.
 */
data class OrbitRevealValues(
    val alpha: Float = 1f,
    val scale: Float = 1f,
    val outwardOffsetPx: Float = 0f,
)
