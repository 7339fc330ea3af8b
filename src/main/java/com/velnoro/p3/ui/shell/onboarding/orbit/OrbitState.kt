/*
 * One snapshot of the orbit: every node, the anchor's position and velocity, and elapsed time.
 * Lookup by id returns the first match or null.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.ui.geometry.Offset

data class OrbitState(
    val nodes: List<OrbitNode>,
    val anchor: Offset,
    val anchorVelocity: Offset = Offset.Zero,
    val elapsedSeconds: Float = 0f,
) {
    fun findNode(id: String): OrbitNode? = nodes.firstOrNull { it.id == id }
}
