/*
 * Pure functions over OrbitState and SourceOrbitGeometry. They lay out rows evenly around the
 * center from a seed-rotated start, turn elapsed time into a rotation angle, and return updated
 * copies when a node is selected, has its drag flag cleared or loses its selection. They also test
 * a value against the connect radius and map a y position to 0..1 progress. No state is changed in
 * place; every change returns a copy.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * Inclusive, so a value exactly equal to connectRadius counts as connected.
 */
internal fun Float.isAtOrBelow(geometry: SourceOrbitGeometry): Boolean =
    this <= geometry.connectRadius

internal fun Float.progress(startY: Float, geometry: SourceOrbitGeometry): Float {
    // Start is kept at least one unit above connectRadius, so the divisor is never zero. With
    // connectRadius 40, startY 200 and this 120, progress is (200-120)/(200-40) = 0.5. With startY
    // 30, start becomes 41.
    val start = max(startY, geometry.connectRadius + 1f)
    return ((start - this) / (start - geometry.connectRadius)).coerceIn(0f, 1f)
}

/**
 * The orbit makes one full turn per 96 elapsed seconds, so 24 s gives PI/2.
 */
internal fun OrbitState.currentAngle(): Float =
    (elapsedSeconds / 96f) * 2f * PI.toFloat()

/** A turn of [this] radians in the orbit's own unit, the seconds of its 96-second revolution that [currentAngle] reads. */
internal fun Float.toAngleUnit(): Float = this / (2f * PI.toFloat()) * 96f

internal fun OrbitState.selectNode(nodeId: String, geometry: SourceOrbitGeometry): OrbitState {
    // Returns the same state when the id is unknown, the node is unavailable or it is already
    // selected.
    val target = findNode(nodeId) ?: return this
    if (!target.available || target.selected) return this
    // This is the node's current on-screen angle around the anchor, measured from its stored
    // position.
    val targetAngle = atan2(target.position.y - anchor.y, target.position.x - anchor.x)
    return copy(
        nodes = nodes.map { node ->
            if (node.id != nodeId) {
                node
            } else {
                // Offset the base angle by the current rotation so the node keeps its on-screen angle.
                node.copy(
                    baseAngle = targetAngle - currentAngle(),
                    selected = true,
                    dragged = false,
                    arrivalDirection = (node.position - anchor).normalized()
                )
            }
        }
    )
}

/**
 * Only the drag flag changes; selection and position stay as they are.
 */
internal fun OrbitState.clearDragged(nodeId: String): OrbitState = copy(
    nodes = nodes.map { node ->
        if (node.id == nodeId) node.copy(dragged = false) else node
    }
)

/**
 * Other nodes pass through untouched, and an unknown id yields a copy with equal nodes.
 */
internal fun OrbitState.removeSelected(nodeId: String): OrbitState = copy(
    nodes = nodes.map { node ->
        if (node.id == nodeId) {
            node.copy(selected = false, dragged = false)
        } else {
            node
        }
    }
)

internal fun layoutOrbitNodes(
    rows: List<OrbitSourceUi>,
    geometry: SourceOrbitGeometry,
    connectedIds: Set<String>,
    seed: Long
): OrbitState {
    // An empty list gets a step of 0, which avoids dividing by zero. Four rows sit PI/2 apart.
    val angleStep = if (rows.isEmpty()) 0f else (2f * PI.toFloat()) / rows.size
    // Seed 90 starts the ring a quarter turn round. Kotlin's % keeps the sign, so seed -90 starts
    // it at -PI/2.
    val angleOffset = (seed % 360L).toFloat() / 360f * 2f * PI.toFloat()
    val nodes = rows.mapIndexed { index, row ->
        val baseAngle = angleOffset + angleStep * index
        // Only rows that are both available and in connectedIds start out selected.
        val selected = row.available && row.id in connectedIds
        val position = geometry.positionAt(baseAngle)
        val relative = geometry.relativePositionAt(baseAngle)
        // Selected nodes are placed clusterDistance out along their direction from the center, the
        // rest at positionAt. Each node's arrival direction is that relative direction.
        OrbitNode(
            id = row.id,
            baseAngle = baseAngle,
            position = if (selected) geometry.center + relative * geometry.clusterDistance else position,
            selected = selected,
            available = row.available,
            arrivalDirection = relative
        )
    }
    return OrbitState(nodes = nodes, anchor = geometry.center)
}

// Unit vector of this offset; falls back to the x axis for near-zero lengths.
internal fun Offset.normalized(): Offset {
    val length = hypot(x.toDouble(), y.toDouble()).toFloat()
    return if (length <= 0.0001f) Offset(1f, 0f) else Offset(x / length, y / length)
}
