/*
 * Runs a spring-based orbit layout. Each advance call moves an anchor toward a drift point derived
 * from the selected nodes. It springs every non-dragged node toward a point on the ring, or toward
 * a cluster slot around the anchor if the node is selected. It then pushes apart overlapping nodes
 * and clamps them to the bounds. createLayout settles a fresh layout before it is shown, and
 * rescale remaps positions when the geometry changes; every call returns a copied OrbitState.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.hypot

internal fun advance(
    state: OrbitState,
    geometry: SourceOrbitGeometry,
    dt: Float,
    rotationSign: Float = 1f,
    edgeSleepBoostSeconds: Float = 0f,
): OrbitState {
    // Each step is at most 1/30 s, and a zero or negative dt returns the state untouched, so
    // edgeSleepBoostSeconds is also ignored then.
    val clampedDt = dt.coerceIn(0f, 1f / 30f)
    if (clampedDt <= 0f) return state

    // A rotationSign of 0 freezes the rotation and -1 reverses it; the boost is added once per
    // call, so at 48 elapsed seconds the rotation is π.
    val elapsed = state.elapsedSeconds + clampedDt * rotationSign + edgeSleepBoostSeconds
    // One full revolution every 96 seconds.
    val rotation = elapsed / 96f * 2f * PI.toFloat()
    // The anchor target is computed from the current node positions relative to the previous
    // anchor.
    val desiredAnchor = computeCentroid(state, geometry)
    val anchorStep = springStep(
        position = state.anchor,
        velocity = state.anchorVelocity,
        target = desiredAnchor,
        stiffness = 42f,
        damping = 9f,
        dt = clampedDt,
    )
    val anchor = anchorStep.position
    val updatedNodes = buildList(state.nodes.size) {
        state.nodes.forEach { node ->
            if (node.dragged) {
                add(node.copy(velocity = Offset.Zero))
                return@forEach
            }
            val angle = node.baseAngle + rotation
            // Selected nodes cluster around the moving anchor at the ring shape scaled by
            // clusterDistance, and they use stiffer, more damped springs than nodes on the ring.
            val target = if (node.selected) {
                anchor + geometry.relativePositionAt(angle) * geometry.clusterDistance
            } else {
                geometry.positionAt(angle)
            }
            val stiffness = if (node.selected) 200f else 96f
            val damping = if (node.selected) 17f else 10.5f
            val step = springStep(
                position = node.position,
                velocity = node.velocity,
                target = target,
                stiffness = stiffness,
                damping = damping,
                dt = clampedDt,
            )
            add(node.copy(position = step.position, velocity = step.velocity))
        }
    }
    return state.copy(
        nodes = relaxItems(updatedNodes, anchor, geometry),
        anchor = anchor,
        anchorVelocity = anchorStep.velocity,
        elapsedSeconds = elapsed,
    )
}

// Damped spring integration: velocity is updated first, then used to move the position.
private fun springStep(
    position: Offset,
    velocity: Offset,
    target: Offset,
    stiffness: Float,
    damping: Float,
    dt: Float,
): SpringStep {
    val displacement = target - position
    // From rest with displacement 10, stiffness 42 and dt 1/60, the velocity is 10 × 0.7 ×
    // exp(-0.15) ≈ 6.03, which moves the position about 0.1.
    val nextVelocity = (velocity + displacement * (stiffness * dt)) * exp(-damping * dt)
    return SpringStep(position + nextVelocity * dt, nextVelocity)
}

private fun computeCentroid(state: OrbitState, geometry: SourceOrbitGeometry): Offset {
    val selected = state.nodes.filter { it.selected }
    if (selected.isEmpty()) return geometry.center
    var sum = Offset.Zero
    selected.forEach { node -> sum += (node.position - state.anchor).normalized() }
    val average = sum * (1f / selected.size.toFloat())
    val magnitude = hypot(average.x, average.y)
    // The averaged direction is kept at length 1 or less, so the anchor stays within
    // anchorDriftRadius of the center; selected nodes on opposite sides cancel out and leave it
    // near the center.
    val direction = if (magnitude > 1f) average * (1f / magnitude) else average
    return geometry.center + direction * geometry.anchorDriftRadius
}

/**
 * One pass over each pair, touching only pairs with at least one selected node and no dragged
 * node, splits the overlap evenly between the two. For spacing 40 and distance 30, each node moves
 * 5, although later pairs can reintroduce overlap.
 */
private fun relaxItems(items: List<OrbitNode>, anchor: Offset, geometry: SourceOrbitGeometry): List<OrbitNode> {
    val output = items.toMutableList()
    val spacing = geometry.nodeRadius * 2f
    val anchorClearance = geometry.nodeRadius + geometry.anchorRadius
    for (i in output.indices) {
        for (j in i + 1 until output.size) {
            val first = output[i]
            val second = output[j]
            if (first.dragged || second.dragged) continue
            if (!first.selected && !second.selected) continue
            val delta = second.position - first.position
            val distance = hypot(delta.x, delta.y)
            // Nodes that coincide are skipped because they have no separating direction.
            if (distance >= spacing || distance <= 0.0001f) continue
            val direction = delta.normalized()
            val push = direction * ((spacing - distance) / 2f)
            output[i] = first.copy(position = first.position - push)
            output[j] = second.copy(position = second.position + push)
        }
    }
    // Non-dragged nodes inside anchorClearance are pushed out to it along their direction from the
    // anchor, and then clamped, which can pull them back inside the clearance.
    output.indices.forEach { i ->
        val node = output[i]
        if (node.dragged) return@forEach
        val delta = node.position - anchor
        val distance = hypot(delta.x, delta.y)
        if (distance < anchorClearance) {
            output[i] = node.copy(position = anchor + delta.normalized() * anchorClearance)
        }
        output[i] = output[i].copy(position = clampToBounds(output[i].position, geometry))
    }
    return output
}

/**
 * coerceAtLeast keeps each range valid when the canvas is narrower than two node radii, which pins
 * the node at nodeRadius.
 */
private fun clampToBounds(position: Offset, geometry: SourceOrbitGeometry): Offset = Offset(
    x = position.x.coerceIn(geometry.nodeRadius, (geometry.size.width - geometry.nodeRadius).coerceAtLeast(geometry.nodeRadius)),
    y = position.y.coerceIn(geometry.nodeRadius, (geometry.size.height - geometry.nodeRadius).coerceAtLeast(geometry.nodeRadius)),
)

internal fun rescale(
    state: OrbitState,
    oldGeometry: SourceOrbitGeometry,
    newGeometry: SourceOrbitGeometry,
): OrbitState {
    // Returning early avoids dividing by a zero ring radius.
    if (oldGeometry.ringRadiusX <= 0f || oldGeometry.ringRadiusY <= 0f) return state
    val scaleX = newGeometry.ringRadiusX / oldGeometry.ringRadiusX
    val scaleY = newGeometry.ringRadiusY / oldGeometry.ringRadiusY
    // Each axis is scaled independently about the center, and velocities are left unchanged.
    fun map(position: Offset): Offset = Offset(
        x = newGeometry.center.x + (position.x - oldGeometry.center.x) * scaleX,
        y = newGeometry.center.y + (position.y - oldGeometry.center.y) * scaleY,
    )
    return state.copy(
        nodes = state.nodes.map { it.copy(position = map(it.position)) },
        anchor = map(state.anchor),
    )
}

internal fun createLayout(
    sources: List<OrbitSourceUi>,
    geometry: SourceOrbitGeometry,
    selectedIds: Set<String>,
    shuffleSeed: Long,
): OrbitState {
    var state = layoutOrbitNodes(sources, geometry, selectedIds, shuffleSeed)
    // 240 steps of 1/60 s give 4 simulated seconds with the rotation frozen, so the nodes settle
    // before the first frame.
    repeat(240) { state = advance(state, geometry, dt = 1f / 60f, rotationSign = 0f) }
    return state
}

private data class SpringStep(val position: Offset, val velocity: Offset)
