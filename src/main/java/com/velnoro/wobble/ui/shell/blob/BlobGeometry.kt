/*
 * Builds a wobbling closed blob outline. computeBlobOffsets places twelve samples around an
 * ellipse and scales each one by a fixed amplitude, a ripple wave, a time-driven idle wave and a
 * stretch bias. It maps the results through a BlobTransform into a caller-owned array, which needs
 * getSampleCount() slots, and toSmoothPath joins that array into a closed cubic path.
 */
package com.velnoro.wobble.ui.shell.blob

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import kotlin.math.cos
import kotlin.math.sin

private val AMPLITUDES = floatArrayOf(
    1.06f, 1.14f, 1.06f, 0.94f,
    0.81f, 0.73f, 0.82f, 0.99f,
    1.13f, 1.10f, 0.98f, 0.92f,
)

internal fun getSampleCount(): Int = AMPLITUDES.size

/**
 * This is the largest amplitude times sine over the samples, and it is never below zero. Peaks
 * come from sample 3 (0.94 × sin 90° = 0.94) and troughs from sample 9 (1.10).
 */
internal val maxPeak: Float = maxProjection(AMPLITUDES, positive = true)
internal val maxTrough: Float = maxProjection(AMPLITUDES, positive = false)

private fun maxProjection(amplitudes: FloatArray, positive: Boolean): Float {
    val sign = if (positive) 1f else -1f
    var maxValue = 0f
    var i = 0
    val count = amplitudes.size
    while (i < count) {
        val angle = (i.toFloat() / amplitudes.size) * 6.2831855f
        maxValue = maxOf(maxValue, amplitudes[i] * sin(angle) * sign)
        i++
    }
    return maxValue
}

// Writes the transformed sample points into `out`.
// `centerPacked` holds x in the high and y in the low 32 bits.
internal fun computeBlobOffsets(
    centerPacked: Long,
    radiusX: Float,
    radiusY: Float,
    pose: BlobPose,
    time: Float,
    transform: BlobTransform,
    out: Array<Offset>,
) {
    val count = AMPLITUDES.size
    val cx = Float.fromBits((centerPacked shr 32).toInt())
    val cy = Float.fromBits((centerPacked and 0xffffffffL).toInt())

    val wobbleBias = computeWobbleBias(pose)

    var i = 0
    while (i < count) {
        val angle = (i.toFloat() / count) * 6.2831855f
        val cosAngle = cos(angle)
        val sinAngle = sin(angle)

        // Two ripple cycles run around the outline, shifted by ripplePhase. For each unit of
        // rippleAmount the ripple changes the radius by up to 1.6%, and the idle wave changes it
        // by 1%.
        val rippleWave = sin((pose.ripplePhase + (i.toFloat() / count) * 2f) * 6.2831855f)
        val idleWave = sin(time * 0.7f + i * 1.7f)
        val ambient = 1f + (pose.rippleAmount * 0.016f) * rippleWave + (0.010f) * idleWave

        val amp = AMPLITUDES[i] * ambient
        // The bias stretches x only and is weighted by sinAngle, so the halves above and below the
        // center lean opposite ways.
        val x = cx + cosAngle * radiusX * (amp + wobbleBias * sinAngle)
        val y = cy + sinAngle * radiusY * amp

        val transformed = transform.transformPoint(Offset(x, y))
        out[i] = transformed
        i++
    }
}

private fun computeWobbleBias(pose: BlobPose): Float {
    // A scaleY of 1.5 gives -0.4, and a scaleY of 0.25 gives 0.6, which is clamped to 0.45.
    return (0.80f * (1f - pose.scaleY)).coerceIn(-0.45f, 0.45f)
}

internal fun toSmoothPath(offsets: Array<Offset>, path: Path): Path {
    path.reset()
    val count = offsets.size
    if (count < 4) return path
    val tension = 1f / 6f

    path.moveTo(offsets[0].x, offsets[0].y)

    var i = 0
    while (i < count) {
        val p0 = offsets[(i - 1 + count) % count]
        val p1 = offsets[i]
        val p2 = offsets[(i + 1) % count]
        val p3 = offsets[(i + 2) % count]

        // A tension of 1/6 gives uniform Catmull-Rom tangents, so the curve passes through every
        // sample, and the last segment ends back at offsets[0].
        val cp1x = p1.x + (p2.x - p0.x) * tension
        val cp1y = p1.y + (p2.y - p0.y) * tension
        val cp2x = p2.x - (p3.x - p1.x) * tension
        val cp2y = p2.y - (p3.y - p1.y) * tension

        path.cubicTo(cp1x, cp1y, cp2x, cp2y, p2.x, p2.y)
        i++
    }

    path.close()
    return path
}
