/*
 * Stamps one square quad around each point using drawVertices. Points are split into batches of up
 * to MAX_BATCH. Each batch's position buffer is kept by batch index and rewritten in place on
 * later calls. Every draw passes the full fixed-size buffers, so unused quads are parked far off
 * screen. Texture coordinates run -1..1 over each quad for the paint's shader.
 */
package com.velnoro.p3.ui.components.flowfield.render

import kotlin.math.min
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.VertexMode

class TriangleBatcher {

    /**
     * buffers[i] and counts[i] belong to batch i: its positions, and how many quads it held at its
     * last fill.
     */
    private val buffers = ArrayList<FloatArray>()
    private val counts = ArrayList<Int>()

    // Draws one quad per point, in batches of at most MAX_BATCH quads.
    fun drawBatches(canvas: Canvas, points: FloatArray, count: Int, radius: Float, paint: Paint) {
        var batchIndex = 0
        var start = 0
        while (start < count) {
            // For example, 10000 points draw as batches of 4096, 4096 and 1808. points must hold
            // at least 2 * count floats.
            val size = min(MAX_BATCH, count - start)
            val positions = fillBuffer(batchIndex, points, start, size, radius)
            // Positions, texture coordinates and indices always cover all MAX_BATCH quads, so the
            // parked quads are drawn too, with zero area.
            canvas.drawVertices(VertexMode.TRIANGLES, positions, null, UNIT_QUAD_VERTICES, QUAD_INDICES, BlendMode.SRC, paint)
            start += size
            batchIndex++
        }
    }

    // Writes each point's quad (point ± radius) into this batch's reusable buffer; unused quads sit
    // far off screen.
    private fun fillBuffer(batchIndex: Int, points: FloatArray, start: Int, count: Int, radius: Float): FloatArray {
        while (buffers.size <= batchIndex) {
            // A new buffer starts with every quad collapsed onto one point at -1,000,000.
            val buffer = FloatArray(MAX_BATCH * FLOATS_PER_QUAD) { -1_000_000f }
            buffers.add(buffer)
            counts.add(0)
        }
        val buffer = buffers[batchIndex]
        for (i in 0 until count) {
            val nx = points[(start + i) * 2]
            val ny = points[(start + i) * 2 + 1]
            val offset = i * FLOATS_PER_QUAD
            buffer[offset] = nx - radius
            buffer[offset + 1] = ny - radius
            buffer[offset + 2] = nx + radius
            buffer[offset + 3] = ny - radius
            buffer[offset + 4] = nx + radius
            buffer[offset + 5] = ny + radius
            buffer[offset + 6] = nx - radius
            buffer[offset + 7] = ny + radius
        }
        // Only shrink: collapse quads left over from a previous, larger batch.
        val previous = counts[batchIndex]
        // For example, if a batch that held 3000 quads now holds 1000, floats 8000 up to 24000 are
        // reset.
        if (previous > count) {
            buffer.fill(-1_000_000f, count * FLOATS_PER_QUAD, previous * FLOATS_PER_QUAD)
        }
        counts[batchIndex] = count
        return buffer
    }

    companion object {
        const val MAX_BATCH = 4096
        private const val FLOATS_PER_QUAD = 8

        // Shared unit-quad texture coordinates and triangle indices for a full batch.
        private val UNIT_QUAD_VERTICES = FloatArray(MAX_BATCH * FLOATS_PER_QUAD) { i ->
            when (i % FLOATS_PER_QUAD) {
                // The corner order matches fillBuffer: top-left, top-right, bottom-right,
                // bottom-left.
                0 -> -1f; 1 -> -1f
                2 -> 1f; 3 -> -1f
                4 -> 1f; 5 -> 1f
                6 -> -1f; else -> 1f
            }
        }

        /**
         * Each quad uses corners 0,1,2 and 0,2,3. The highest vertex index, 16383, fits in a
         * Short.
         */
        private val QUAD_INDICES = ShortArray(MAX_BATCH * 6) { i ->
            val v = (i / 6) * 4
            when (i % 6) {
                0 -> v.toShort()
                1 -> (v + 1).toShort()
                2 -> (v + 2).toShort()
                3 -> v.toShort()
                4 -> (v + 2).toShort()
                else -> (v + 3).toShort()
            }
        }
    }
}
