package com.velnoro.wobble.ui.shell.blob

import kotlin.math.abs
import kotlin.math.min

/** Linear spring whose displacement may dip below zero, where an extra restoring force drives the rebound. */
internal class BlobSpring {
    private var displacement = 0f
    private var velocity = 0f

    /** Compressing displacement, clamped to [0, 0.48]. */
    val squashDepth: Float get() = displacement.coerceIn(0f, 0.48f)

    /** Vertical stretch, clamped to [0.62, 1.24]. */
    val stretch: Float
        get() =
            if (displacement > 0f) {
                // Compressed: stretch grows with speed.
                (1f + abs(velocity) * 0.05f).coerceAtMost(1.24f)
            } else {
                // Otherwise: shrink as the displacement drops below zero.
                (1f + displacement * 2f).coerceAtLeast(0.62f)
            }

    /** 0 while fully compressed, 1 at rest or below the rest line. */
    val restBlend: Float get() = 1f - (squashDepth / 0.48f).coerceIn(0f, 1f)

    fun step(
        delta: Float,
        target: Float,
    ) {
        // Settles slightly short of target.
        val limit = target * 0.92f
        // Integrate in fixed substeps of at most 1/240 s.
        var remaining = delta
        // Fixed substeps keep the stiff spring stable at large frame deltas.
        while (remaining > 0f) {
            val dt = min(remaining, 0.004166667f)
            var acceleration = 900f * (limit - displacement) - 27f * velocity
            // Extra restoring force below the rest line.
            if (displacement < 0f) acceleration += -700f * displacement - 14f * velocity
            velocity += acceleration * dt
            displacement += velocity * dt
            remaining -= dt
        }
        // Snaps to exact rest only when target is zero, ending the tiny residual oscillation.
        if (target == 0f && abs(displacement) < 0.002f && abs(velocity) < 0.002f) {
            displacement = 0f
            velocity = 0f
        }
    }

    private companion object
}
