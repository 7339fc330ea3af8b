package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Pure 2-D pan/zooms camera mapping world coordinates to screen coordinates with the y-axis flipped (screen
 * y grows downward, world y grows upward). [scale] is world-to-screen pixels per world unit; ([x], [y]) is
 * the world point at the viewport center.
 * @param x World x at the viewport-center.
 * @param y World y at the viewport-center.
 * @param scale World-to-screen pixels per world unit.
 */
data class FlowFieldCamera(
    val x: Float,
    val y: Float,
    /** World-to-screen pixels per world unit. */
    val scale: Float,
) {
    /** World x to screen x. @param worldX World x. @param viewWidth Viewport width. */
    fun toScreenX(worldX: Float, viewWidth: Float): Float = (worldX - x) * scale + viewWidth / 2f

    /** World y to screen y (flips Y). @param worldY World y. @param viewHeight Viewport height. */
    fun toScreenY(worldY: Float, viewHeight: Float): Float = viewHeight / 2f - (worldY - y) * scale

    /** Screen x to world x. @param screenX Screen x. @param viewWidth Viewport width. */
    fun toWorldX(screenX: Float, viewWidth: Float): Float = (screenX - viewWidth / 2f) / scale + x

    /** Screen y to world y (inverse Y flip). @param screenY Screen y. @param viewHeight Viewport height. */
    fun toWorldY(screenY: Float, viewHeight: Float): Float = y - (screenY - viewHeight / 2f) / scale

    /**
     * Pans the camera by a screen-space drag delta.
     *
     * @param dx Horizontal drag in screen pixels.
     * @param dy Vertical drag in screen pixels.
     */
    fun panBy(dx: Float, dy: Float): FlowFieldCamera = copy(x = x - dx / scale, y = y + dy / scale)

    /**
     * Zooms by [factor] about the screen point (sx, sy) over a viewport of [vw] x [vh], clamped to
     * [[minScale], [MAX_SCALE]]. No-op for a non-positive or unit factor, or when the clamp leaves it unchanged.
     *
     * @param factor Multiplicative zoom factor (>1 zooms in).
     * @param sx Anchor screen x.
     * @param sy Anchor screen y.
     * @param vw Viewport width in pixels.
     * @param vh Viewport height in pixels.
     * @param minScale Lower clamp on world-to-screen scale.
     */
    fun zoomAround(factor: Float, sx: Float, sy: Float, vw: Float, vh: Float, minScale: Float = MIN_ZOOM_SCALE): FlowFieldCamera {
        // Factors of zero or below would invert or collapse the scale, so they are ignored.
        if (factor <= 0f || factor == 1f) return this
        // The world point under the anchor is taken before rescaling, so it stays under the cursor
        // afterwards.
        val wx = toWorldX(sx, vw)
        val wy = toWorldY(sy, vh)
        val newScale = (scale * factor).coerceIn(minScale, MAX_SCALE)
        // When already at a clamp the same instance is returned, leaving the position unmoved.
        if (newScale == scale) return this
        return FlowFieldCamera(
            x = wx - (sx - vw / 2f) / newScale,
            y = wy + (sy - vh / 2f) / newScale,
            scale = newScale,
        )
    }

    /** Mouse-wheel zoom of [delta] clicks about the cursor at (sx, sy) over a viewport of [vw] x [vh]. */
    fun zoomBy(delta: Float, sx: Float, sy: Float, vw: Float, vh: Float): FlowFieldCamera =
        zoomAround(exp(-delta * 0.005f), sx, sy, vw, vh)

    /** Button zoom step (`zoomIn` true) about the viewport center; 1.2/0.83 factors. */
    fun zoomStep(zoomIn: Boolean): FlowFieldCamera =
        copy(scale = (if (zoomIn) scale * 1.2f else scale / 1.2f).coerceIn(MIN_ZOOM_SCALE, MAX_SCALE))

    /**
     * Pans by a screen-space drag delta with the camera center kept within the node bounds: the view can see
     * past a boundary, but never more than half the screen beyond it. Falls back to a plain pan before the
     * viewport is laid out or without full bounds.
     *
     * @param dx Horizontal drag in screen pixels.
     * @param dy Vertical drag in screen pixels.
     * @param bounds Flattened node bounds [minX, minY, maxX, maxY].
     * @param vw Viewport width in pixels.
     * @param vh Viewport height in pixels.
     */
    fun clampedPan(dx: Float, dy: Float, bounds: FloatArray, vw: Float, vh: Float): FlowFieldCamera {
        val panned = panBy(dx, dy)
        if (vw <= 0f || vh <= 0f || bounds.size < 4) return panned
        // halfW and sx are the same value, so each clamp range becomes exactly the bounds.
        val halfW = vw / (2f * scale)
        val halfH = vh / (2f * scale)
        val sx = vw / scale * 0.5f
        val sy = vh / scale * 0.5f
        return panned.copy(
            x = panned.x.coerceIn(bounds[0] - halfW + sx, bounds[2] + halfW - sx),
            y = panned.y.coerceIn(bounds[1] - halfH + sy, bounds[3] + halfH - sy),
        )
    }

    companion object {
        /** Fraction of the viewport occupied when fitting a full map (~60% screen fill). */
        private const val FILL_FRACTION = 0.6f
        /** Fraction occupied when recentering (leaves breathing room). */
        private const val RECENTER_FILL_FRACTION = 0.88f
        /** Lower clamp when centering the emitted node set. */
        private const val MIN_CENTER_SCALE = 4f
        /** Magnitude of the [zoomBy] delta for one 1.2x zoom step. */
        private val ZOOM_STEP_LOG: Float = (ln(1.2f.toDouble()) / 0.005f).toFloat()

        /** Upper zoom clamp, shared by the wheel, [zoomAround], and [zoomStep]. */
        const val MAX_SCALE: Float = 8000f

        /** Lower zoom clamp while zoomed by [zoomAround]. */
        const val MIN_ZOOM_SCALE: Float = 40f

        /** Default camera. */
        val IDENTITY: FlowFieldCamera = FlowFieldCamera(x = 0f, y = 0f, scale = 40f)

        /** Scales [value] by 1.5 and clamps it to [[MIN_ZOOM_SCALE], [MAX_SCALE]].
         *
         * @param value Requested world-to-screen scale.
         */
        fun clampScale(value: Float): Float = (value * 1.5f).coerceIn(MIN_ZOOM_SCALE, MAX_SCALE)

        /** Clamps a pan drag delta in pixels to ±600. */
        fun clampPanX(value: Float): Float = value.coerceIn(-600f, 600f)

        /**
         * Converts a zoom offset in clicks, clamped to ±3, to a [zoomBy] delta.
         *
         * @param value Zoom offset in clicks.
         */
        fun scaledOffset(value: Float): Float = value.coerceIn(-3f, 3f) * ZOOM_STEP_LOG

        /** Pads half-span but never beyond half viewport height. @param inset Half-span request. @param viewHeight Pixel height. */
        private fun clampHalfSpan(inset: Float, viewHeight: Float): Float = inset.coerceIn(0f, viewHeight * 0.5f)

        /** Framing camera centered horizontally and vertically on [bounds]. @param bounds Node bounds [minX, minY, maxX, maxY].
         * @param scale World-to-screen scale. @param worldDy Viewport span in pixels reserved before fitting. */
        private fun centerOn(bounds: FloatArray, scale: Float, worldDy: Float): FlowFieldCamera =
            FlowFieldCamera((bounds[0] + bounds[2]) / 2f, (bounds[1] + bounds[3]) / 2f - worldDy / (2f * scale), scale)

        /**
         * Fits [bounds] to occupy [FILL_FRACTION] of the viewport, clamped to the min/max scale. Returns
         * [fallback] when the viewport is not yet measured.
         *
         * @param bounds Node bounds [minX, minY, maxX, maxY].
         * @param vw Viewport width in pixels.
         * @param vh Viewport height in pixels.
         * @param minScale Lower clamp on the fit scale.
         * @param maxScale Upper clamp on the fit scale.
         * @param fallback Camera returned when the viewport is unmeasured.
         * @param reservedHeight Viewport span in pixels reserved before fitting.
         */
        fun fitToBounds(
            bounds: FloatArray,
            vw: Float,
            vh: Float,
            minScale: Float,
            maxScale: Float,
            fallback: FlowFieldCamera,
            reservedHeight: Float,
        ): FlowFieldCamera {
            if (vw <= 0f || vh <= 0f) return fallback
            // The reserved band is capped at half the viewport so the usable height stays
            // positive.
            val worldDy = clampHalfSpan(reservedHeight, vh)
            val spanX = (bounds[2] - bounds[0]).coerceAtLeast(0.001f)
            val spanY = (bounds[3] - bounds[1]).coerceAtLeast(0.001f)
            // The tighter axis decides: a 1000x500 viewport on a 10x10 span gives min(60, 30) =
            // 30.
            val fit = min(vw * FILL_FRACTION / spanX, (vh - worldDy) * FILL_FRACTION / spanY)
            // maxScale wins over minScale only when the two conflict, and MAX_SCALE caps the
            // result.
            return centerOn(bounds, max(min(fit, maxScale), minScale).coerceAtMost(MAX_SCALE), worldDy)
        }

        /**
         * Frames [bounds] as 88% viewport fill, clamped to [[MIN_CENTER_SCALE], [MAX_SCALE]].
         *
         * @param bounds Node bounds [minX, minY, maxX, maxY].
         * @param vw Viewport width in pixels.
         * @param vh Viewport height in pixels.
         * @param fallback Camera returned when the viewport is unmeasured.
         * @param reservedHeight Viewport span in pixels reserved before fitting.
         */
        fun fitWithin(bounds: FloatArray, vw: Float, vh: Float, fallback: FlowFieldCamera, reservedHeight: Float): FlowFieldCamera {
            if (vw <= 0f || vh <= 0f) return fallback
            val worldDy = clampHalfSpan(reservedHeight, vh)
            val spanX = (bounds[2] - bounds[0]).coerceAtLeast(0.001f)
            val spanY = (bounds[3] - bounds[1]).coerceAtLeast(0.001f)
            val fit = min(vw * RECENTER_FILL_FRACTION / spanX, (vh - worldDy) * RECENTER_FILL_FRACTION / spanY)
            // The scale is kept within [MIN_CENTER_SCALE, MAX_SCALE], so a tiny span stays within the zoom clamp.
            return centerOn(bounds, fit.coerceIn(MIN_CENTER_SCALE, MAX_SCALE), worldDy)
        }

        /** Interpolates between two cameras, linearly in position and in log space for scale. */
        fun lerp(a: FlowFieldCamera, b: FlowFieldCamera, t: Float): FlowFieldCamera {
            if (t <= 0f) return a
            if (t >= 1f) return b
            // Log interpolation makes zoom change at an even rate; at t=0.5 between 40 and 160 the
            // scale is 80.
            val logScale = ln(a.scale.toDouble()) + (ln(b.scale.toDouble()) - ln(a.scale.toDouble())) * t
            return FlowFieldCamera(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, exp(logScale).toFloat())
        }
    }
}
