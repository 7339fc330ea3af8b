package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.ln
import kotlin.math.max

/**
 * Zoom fade/scale envelopes for the LOD levels. Pure functions; no graphics dependency.
 */
object ZoomFade {
    /**
     * 0..1 fade alpha for elements gated by a zoom [threshold] at camera scale [zoom]: 0 below, ramping
     * to 1 at 1.3 times the threshold.
     *
     * @param zoom Current camera scale.
     * @param threshold Zoom scale below which the element is faded out.
     */
    fun fadeAlpha(zoom: Float, threshold: Float): Float = smoothstep(threshold, threshold * 1.3f, zoom)

    /**
     * True while an LOD gated by [threshold] should be drawn at all.
     *
     * @param zoom Current camera scale.
     * @param threshold Zoom scale below which the element is hidden.
     */
    fun isVisible(zoom: Float, threshold: Float): Boolean = fadeAlpha(zoom, threshold) > 0f

    /**
     * Font size for a labels level gated by [threshold] at [zoom]: small just inside the level and large
     * when zoomed in. Clamped to a readable floor and ceiling.
     *
     * @param zoom Current camera scale.
     * @param threshold Zoom scale the labels level unlocks at.
     */
    fun labelScale(zoom: Float, threshold: Float): Float {
        // The floor avoids dividing by zero and taking the log of zero for a non-positive
        // threshold.
        val base = max(1e-6f, threshold)
        val repZoom = max(zoom, base)
        // t runs from 0 at the threshold to 1 at zoom 8000, so a threshold of 40 with zoom
        // 40*sqrt(200) gives t=0.5 and size 52.
        val t = (ln(repZoom.toDouble() / base) / ln(8000.0 / base)).toFloat().coerceIn(0f, 1f)
        // Range is 20 to 84.
        return 20f + t * 64f
    }

    /**
     * Cubic Hermite smoothstep between [edge0] and [edge1], clamped to 0..1.
     *
     * @param edge0 Lower edge.
     * @param edge1 Upper edge.
     * @param x Input value to remap.
     */
    private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        // The floor stops a zero-width band from dividing by zero.
        val t = ((x - edge0) / max(1e-6f, edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
