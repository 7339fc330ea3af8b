package com.velnoro.wobble.ui.shell.blob

import androidx.compose.ui.geometry.Offset
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

private val baseRadius = (maxTrough + maxPeak) / 2f
private val restLevel = baseRadius * 1.05f + 0.48f

internal val restGroundLevel: Float get() = restLevel

internal fun solveContact(
    offsets: Array<Offset>,
    groundLine: Float,
    height: Float,
): BlobGroundContact {
    // Guards the divisions by height below; a flat blob reports no contact.
    if (height <= 0f) return BlobGroundContact(0f, 0f)

    // Pass 1: lowest point and the mean x of the samples below the ground line.
    var maxY = Float.NEGATIVE_INFINITY
    var listedXSum = 0f
    var listedCount = 0
    for (offset in offsets) {
        // Reads x and y straight from the packed long to avoid allocating per sample.
        val p = offset.packedValue
        val x = Float.fromBits((p shr 32).toInt())
        val y = Float.fromBits((p and 0xFFFFFFFFL).toInt())
        maxY = max(maxY, y)
        if (y > groundLine) {
            listedXSum += x
            listedCount++
        }
    }

    // Pass 2: ease low samples onto the line (smooth extrusion, no jump) and spread them sideways.
    if (listedCount > 0) {
        val extrusion = height * 0.035f
        val keepWidth = 1.1f
        val meanX = listedXSum / listedCount
        for (index in offsets.indices) {
            val p = offsets[index].packedValue
            val x = Float.fromBits((p shr 32).toInt())
            val y = Float.fromBits((p and 0xFFFFFFFFL).toInt())
            if (y <= groundLine) continue
            val amount = (y - groundLine) / height
            // Samples spread away from the mean x in proportion to depth, so the squashed base
            // widens rather than flattening narrow.
            val newX = x + (x - meanX) * amount * keepWidth
            val newY = softToLine(y, groundLine, extrusion)
            offsets[index] = Offset(newX, newY)
        }
    }

    // Full press at 18% of height below the line; for height 100, maxY 9 under the line gives
    // press 0.5.
    val press = ((maxY - groundLine) / (height * 0.18f)).coerceIn(0f, 1f)
    // Zero whenever any sample touches or crosses the line.
    val gap = ((groundLine - maxY) / height).coerceAtLeast(0f)
    return BlobGroundContact(press, gap)
}

// Smoothly approaches the line instead of hard-clamping.
private fun softToLine(
    y: Float,
    groundY: Float,
    extrusion: Float,
): Float {
    if (extrusion <= 0f) return min(y, groundY)
    // Never exceeds groundY + extrusion, and the slope is 1 at the line, so there is no kink where
    // samples cross it.
    return groundY + extrusion * (1f - exp(-(y - groundY) / extrusion))
}

// Pose with the spring's press and stretch applied, for ground-contact solving.
internal fun scaledPose(
    pose: BlobPose,
    spring: BlobSpring,
): BlobPose {
    // scaleX as the inverse square root of scaleY roughly preserves area; scaleY 0.64 gives scaleX
    // 1.25.
    val scaleY = (pose.scaleY * spring.stretch).coerceIn(0.58f, 1.3f)
    return pose.copy(
        translateY = -spring.squashDepth,
        scaleX = invSqrt(scaleY),
        scaleY = scaleY,
        groundedness = minOf(pose.groundedness, spring.restBlend),
    )

}
