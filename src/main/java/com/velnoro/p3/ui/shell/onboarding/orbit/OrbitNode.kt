/*
 * Immutable state of one orbiting node: ring angle, screen position and velocity, plus selection,
 * availability and drag flags.
 */
package com.velnoro.p3.ui.shell.onboarding.orbit

import androidx.compose.ui.geometry.Offset

data class OrbitNode(
    val id: String,
    val baseAngle: Float,
    val position: Offset,
    val velocity: Offset = Offset.Zero,
    val selected: Boolean = false,
    val available: Boolean = true,
    val dragged: Boolean = false,
    val arrivalDirection: Offset = Offset.Zero,
)
