package com.velnoro.p3.ui.components.flowfield.scene

import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Catmull-Rom (Centripetal) spline sampler.
 * Produces [stepsPerSpan] x, y pairs between each consecutive pair of control points.
 *
 * Output layout (flat float array): [x0, y0, x_step1_seg0, y_step1_seg0, ..., xN, yN]
 * i.e. N content pairs followed by one closing pair that repeats the final control point.
 */
object CurveSampler {

    /**
     * Callers get an empty array for fewer than two points; otherwise the size is (n - 1) *
     * stepsPerSpan pairs plus one closing pair, e.g. 4 points at 8 steps give 25 pairs, 50 floats.
     */
    fun sampleSpline(xs: FloatArray, ys: FloatArray, stepsPerSpan: Int): FloatArray {
        val n = xs.size
        if (n < 2) return FloatArray(0)

        val output = FloatArray((n - 1) * stepsPerSpan * 2 + 2)
        var o = 0

        for (i in 0 until n - 1) {
            // The first span has no previous point, so it reflects xs[1] through xs[0] to invent
            // one, keeping the end tangent along the first segment.
            val p0x = if (i == 0) 2f * xs[0] - xs[1]   else xs[i - 1]
            val p0y = if (i == 0) 2f * ys[0] - ys[1]   else ys[i - 1]
            // The last span mirrors the second-to-last point through the final one for the same
            // reason.
            val p3x = if (i + 2 >= n) 2f * xs[n-1] - xs[n-2] else xs[i + 2]
            val p3y = if (i + 2 >= n) 2f * ys[n-1] - ys[n-2] else ys[i + 2]
            val p1x = xs[i]; val p1y = ys[i]
            val p2x = xs[i + 1]; val p2y = ys[i + 1]

            val a = dist(p0x, p0y, p1x, p1y)
            val b = dist(p1x, p1y, p2x, p2y)
            val c = dist(p2x, p2y, p3x, p3y)

            // When a neighbouring distance is near zero the formula would divide by about zero, so
            // the control point collapses onto the endpoint instead.
            val (cp1x, cp1y) = if (a > 1e-4f && b > 1e-4f) {
                val n1x = (a * a * p2x - b * b * p0x + (2f * a * a + 3f * a * b + b * b) * p1x) / (3f * a * (a + b))
                val n1y = (a * a * p2y - b * b * p0y + (2f * a * a + 3f * a * b + b * b) * p1y) / (3f * a * (a + b))
                Pair(n1x, n1y)
            } else Pair(p1x, p1y)

            val (cp2x, cp2y) = if (c > 1e-4f && b > 1e-4f) {
                val n2x = (c * c * p1x - b * b * p3x + (2f * c * c + 3f * c * b + b * b) * p2x) / (3f * c * (c + b))
                val n2y = (c * c * p1y - b * b * p3y + (2f * c * c + 3f * c * b + b * b) * p2y) / (3f * c * (c + b))
                Pair(n2x, n2y)
            } else Pair(p2x, p2y)

            for (j in 0 until stepsPerSpan) {
                // t runs over [0, 1) and never reaches 1, so each span omits its end point; the
                // next span or the closing pair supplies it.
                val t = j.toFloat() / stepsPerSpan
                val it = 1f - t
                output[o++] = it*it*it*p1x + 3f*it*it*t*cp1x + 3f*it*t*t*cp2x + t*t*t*p2x
                output[o++] = it*it*it*p1y + 3f*it*it*t*cp1y + 3f*it*t*t*cp2y + t*t*t*p2y
            }
        }

        output[o++] = xs[n - 1]
        output[o]   = ys[n - 1]
        return output
    }

    /** Centripetal parameterization: square root of the Euclidean distance. */
    private fun dist(x0: Float, y0: Float, x1: Float, y1: Float): Float =
        sqrt(hypot((x1 - x0).toDouble(), (y1 - y0).toDouble()).toFloat())
}
