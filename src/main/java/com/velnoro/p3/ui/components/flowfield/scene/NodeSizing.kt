package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.ln

/**
 * How far a sparse map's stars are emphasised: fully up to 50 tracks, fading out by 2,000, scaled
 * by nodeScale (0 turns it off).
 */
object NodeSizing {
    /** The smallest star radius, in pixels. */
    fun radiusPx(nodeCount: Int, nodeScale: Float, density: Float): Float = 3f * density * emphasis(nodeCount, nodeScale)

    /** The lowest star opacity. */
    fun radius(nodeCount: Int, nodeScale: Float): Float = 0.6f * emphasis(nodeCount, nodeScale)

    private fun emphasis(nodeCount: Int, nodeScale: Float): Float {
        if (nodeScale <= 0f || nodeCount <= 0) return 0f
        val t = (ln(nodeCount.toDouble() / 50) / ln(2000.0 / 50)).toFloat().coerceIn(0f, 1f)
        return nodeScale * (1f - t)
    }
}
