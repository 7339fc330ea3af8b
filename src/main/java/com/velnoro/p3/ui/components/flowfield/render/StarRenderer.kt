package com.velnoro.p3.ui.components.flowfield.render

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintStrokeCap

/** Draws one layer of stars ([layers] of them, one paint each) as round or square points. */
internal class StarRenderer(layers: Int) {
    private val paints = Array(layers) { Paint().apply { isAntiAlias = true } }

    /** [points] holds [count] x, y pairs; each star is [radius] pixels, squares when [asRects]. */
    fun draw(canvas: Canvas, layer: Int, points: FloatArray, count: Int, radius: Float, argb: Int, asRects: Boolean) {
        val paint = paints[layer]
        paint.color = argb
        paint.strokeWidth = radius * 2f
        paint.strokeCap = if (asRects) PaintStrokeCap.SQUARE else PaintStrokeCap.ROUND
        canvas.drawPoints(points.copyOf(count * 2), paint)
    }
}
