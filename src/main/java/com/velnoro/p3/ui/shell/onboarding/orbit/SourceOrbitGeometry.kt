/*
 * Lays out an elliptical orbit around a centered anchor. `create` derives the node size, anchor
 * size, ring radii and snap and connect distances once from the canvas size. `positionAt` and
 * `angleOfPointer` share one parametric angle, so placing a node and dragging it use the same
 * mapping. `scaleAt` gives the distance from the center to the ellipse in a given direction.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

internal data class SourceOrbitGeometry(
    val size: Size,
    val center: Offset,
    val nodeRadius: Float,
    val anchorRadius: Float,
    val ringRadiusX: Float,
    val ringRadiusY: Float,
    val snapRadius: Float,
    val connectRadius: Float,
    val clusterDistance: Float,
    val anchorDriftRadius: Float,
) {
    /**
     * Parametric ellipse: angle 0 is the right edge, and at pi/2 the point lies `ringRadiusY`
     * below the center, since Compose y grows downward.
     */
    fun positionAt(angle: Float): Offset =
        Offset(
            x = center.x + ringRadiusX * cos(angle),
            y = center.y + ringRadiusY * sin(angle),
        )

    /** The ring angle under [pointer]: the inverse of [positionAt]. */
    fun angleOfPointer(pointer: Offset): Float =
        atan2((pointer.y - center.y) / ringRadiusY, (pointer.x - center.x) / ringRadiusX)

    fun relativePositionAt(angle: Float): Offset =
        (positionAt(angle) - center).normalized()

    /**
     * For a unit direction (x, y), 1/hypot(x/a, y/b) is the distance from the center to the
     * ellipse along it. At angle pi/2 the direction is (0, 1), so the result is `ringRadiusY`.
     */
    fun scaleAt(angle: Float): Float {
        val relative = relativePositionAt(angle)
        val ellipseNorm = hypot(
            relative.x / ringRadiusX,
            relative.y / ringRadiusY,
        )
        // Degenerate (near-zero) norm falls back to the horizontal ring radius.
        return if (ellipseNorm <= 0.0001f) ringRadiusX else 1f / ellipseNorm
    }

    companion object {
        fun create(
            size: Size,
            availableSpan: Float,
            anchorRatio: Float,
            maxGap: Float,
            maxOffset: Float = maxGap,
            inset: Float = 0f,
            minRing: Float = 0f,
            connectScale: Float = 2.1f,
        ): SourceOrbitGeometry {
            // The layout height never drops below one node span, even when `inset` takes most of
            // the height.
            val layoutHeight = (size.height - inset).coerceAtLeast(availableSpan)
            val center = Offset(size.width / 2f, layoutHeight / 2f)
            val effectiveGap = minOf(maxGap, layoutHeight * 0.12f)
            val effectiveOffset = minOf(maxOffset, layoutHeight * 0.2f, size.width * 0.12f)

            var nodeRadius = availableSpan / 2f
            // The second pass recomputes the free space with the smaller radius. Because of
            // `minOf`, the radius never grows past the previous pass; only the 28% floor can raise
            // it. With span 100, height 800, gap 40 and anchorRatio 1.5, the radius goes 50 to
            // 37.2 and stays at 37.2.
            repeat(2) {
                val available = (layoutHeight / 2f - nodeRadius - effectiveGap)
                    .coerceAtLeast(1f)
                val firstPass = minOf(nodeRadius, available * 0.30f / (1f + anchorRatio))
                val minimumNodeRadius = availableSpan * 0.28f
                nodeRadius = firstPass.coerceAtLeast(minimumNodeRadius)
            }
            val anchorRadius = nodeRadius * anchorRatio

            // In that example with width 400, X is 200 - (37.2 + 40) = 122.8 and Y is 400 - 77.2 =
            // 322.8, and neither is allowed below the node radius.
            val safeRingRadiusX = (minOf(size.width, layoutHeight * connectScale) / 2f -
                (maxOf(nodeRadius, minRing) + effectiveOffset))
                .coerceAtLeast(nodeRadius)
            val safeRingRadiusY = (layoutHeight / 2f - (nodeRadius + effectiveGap))
                .coerceAtLeast(nodeRadius)
            val clusterDistance = (anchorRadius + nodeRadius) * 1.12f
            // Both distances follow the vertical radius but keep a margin over `clusterDistance`.
            // In the example, 104.16 gives snap 129.12 and connect 277.608.
            val snapRadius = maxOf(safeRingRadiusY * 0.40f, clusterDistance * 1.10f)
            val connectRadius = maxOf(safeRingRadiusY * 0.86f, snapRadius * 1.70f)

            return SourceOrbitGeometry(
                size = size,
                center = center,
                nodeRadius = nodeRadius,
                anchorRadius = anchorRadius,
                ringRadiusX = safeRingRadiusX,
                ringRadiusY = safeRingRadiusY,
                snapRadius = snapRadius,
                connectRadius = connectRadius,
                clusterDistance = clusterDistance,
                anchorDriftRadius = anchorRadius * 0.45f,
            )
        }

        /**
         * Returns 19% of the shorter side, clamped to [min, max]. `coerceIn` throws if min exceeds
         * max.
         */
        fun nodeRadiusFor(
            size: Size,
            min: Float,
            max: Float,
        ): Float = (minOf(size.width, size.height) * 0.19f).coerceIn(min, max)
    }
}
