/*
 * Draws a path through chosen layout nodes as a glowing trail. drawTrail maps node positions
 * through the camera to screen space and smooths them into a sampled spline. It then draws three
 * passes: a wide blurred halo over the whole trail, and a thin core drawn segment by segment with
 * fading alpha. The third pass, a blurred highlight over the short stretch around the pulse, runs
 * only when focus is given. The three paints are built once, and only their colours change per
 * call.
 */
package com.velnoro.p3.ui.components.flowfield.render

import com.velnoro.p3.ui.components.flowfield.scene.CurveSampler
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldCamera
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldLayout
import kotlin.math.abs
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.PathBuilder

internal class TrailPainter {

    // Stroke paints with fixed widths and mask filters, built once; only their colours change
    // per draw.
    private val haloPaint = Paint().apply {
        isAntiAlias = true
        mode = PaintMode.STROKE
        strokeCap = PaintStrokeCap.ROUND
        strokeJoin = PaintStrokeJoin.ROUND
        strokeWidth = 7f
        maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, 5f)
    }
    private val glowPaint = Paint().apply {
        isAntiAlias = true
        mode = PaintMode.STROKE
        strokeCap = PaintStrokeCap.ROUND
        strokeJoin = PaintStrokeJoin.ROUND
        strokeWidth = 4f
        maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, 3.5f)
    }
    private val corePaint = Paint().apply {
        isAntiAlias = true
        mode = PaintMode.STROKE
        strokeCap = PaintStrokeCap.ROUND
        strokeWidth = 1.6f
    }

    fun drawTrail(
        canvas: Canvas,
        layout: FlowFieldLayout,
        camera: FlowFieldCamera,
        indices: IntArray,
        focus: Float?,
        viewWidth: Float,
        viewHeight: Float,
    ) {
        if (indices.size < 2) return
        // Each entry of indices selects one node from layout.xs and layout.ys; an index outside
        // those arrays throws.
        val screenX = FloatArray(indices.size) { camera.toScreenX(layout.xs[indices[it]], viewWidth) }
        val screenY = FloatArray(indices.size) { camera.toScreenY(layout.ys[indices[it]], viewHeight) }
        // Fixed 12 sub-steps per edge.
        val pts = CurveSampler.sampleSpline(screenX, screenY, stepsPerSpan = 12)
        // pts holds interleaved x,y pairs, so last is both the index of the final point and the
        // number of segments. Fewer than two points leaves nothing to draw.
        val last = pts.size / 2 - 1
        if (last < 1) return

        // The detached path is native; close it once drawn.
        val halo = PathBuilder().apply {
            moveTo(pts[0], pts[1])
            for (k in 1..last) lineTo(pts[2 * k], pts[2 * k + 1])
        }.detach()
        // Closing in finally frees the native path even if drawing throws.
        try {
            haloPaint.color = withAlpha(0xB9ABFF, 0.4f)
            canvas.drawPath(halo, haloPaint)
        } finally {
            halo.close()
        }

        // Per-segment alpha: a spatial taper along the trail plus a pulse around the focus position.
        val center = focus?.let { it * 1.16f - 0.08f }
        for (k in 0 until last) {
            val s = k.toFloat() / last
            // Fades from 1 at the start toward 0.3 at the end. With last 100, segment 50 gets 0.65
            // and a core alpha of 0.4875 before any pulse.
            val spatial = 1f - s * 0.7f
            // The pulse adds at most 0.12; at s 0.5 and centre 0.54 it adds 0.09.
            val pulse = center?.let { 0.12f * falloff(s, it) } ?: 0f
            corePaint.color = withAlpha(0xE4DEFF, (0.75f * spatial + pulse).coerceAtMost(1f))
            canvas.drawLine(pts[2 * k], pts[2 * k + 1], pts[2 * k + 2], pts[2 * k + 3], corePaint)
        }
        center ?: return

        // Extra glow over the stretch of trail around the pulse.
        val si = ((center - 0.08f) * last).toInt().coerceIn(0, last)
        val ei = ((center + 0.08f) * last).toInt().coerceIn(0, last)
        if (ei <= si) return
        val segment = PathBuilder().apply {
            moveTo(pts[2 * si], pts[2 * si + 1])
            for (k in (si + 1)..ei) lineTo(pts[2 * k], pts[2 * k + 1])
        }.detach()
        try {
            // The highlight dims as the pulse moves along, following the core's taper.
            glowPaint.color = withAlpha(0xF7F5FF, 0.38f * (1f - center.coerceIn(0f, 1f) * 0.7f))
            canvas.drawPath(segment, glowPaint)
        } finally {
            segment.close()
        }
    }

    private fun falloff(s: Float, center: Float): Float {
        // An inverted parabola over ±0.08 around the centre: 1 at the centre, 0.75 halfway out,
        // and 0 at or beyond the edge.
        val d = abs(s - center) / 0.08f
        return if (d >= 1f) 0f else 1f - d * d
    }

    private fun withAlpha(rgb: Int, alpha: Float): Int {
        // Alpha is clamped and truncated to a byte, so 0.4 becomes 102 (0x66), placed above the
        // low 24 colour bits.
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return (a shl 24) or (rgb and 0xFFFFFF)
    }

    private companion object
}
