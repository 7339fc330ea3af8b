package com.velnoro.p3.ui.components.flowfield.scene

/**
 * Focus-glow values for list indices.
 */
object FlowFieldGlow {
    /**
     * Glow strength: 2 * glowMax for an active index in 0 until 1000, else 0.
     */
    fun glowStrength(listIndex: Int, isActive: Boolean, glowMax: Float): Float {
        // List indices start at 0, as the layout builder assigns them.
        val focused = isActive && listIndex in 0 until 1000
        return if (focused) 2f * glowMax else 0f
    }

    /** Resting glow: 0.85 for an active index in 0 until 1000, else 0. */
    fun restingGlow(listIndex: Int, isActive: Boolean): Float {
        // Uses the same 0 until 1000 rule as glowStrength so the two stay in step.
        val focused = isActive && listIndex in 0 until 1000
        return if (focused) 0.85f else 0f
    }
}
