/*
 * Default tuning values for the About artwork physics: repulsion, spring and damping, drift, a
 * held radius that grows and shrinks at set speeds, and the fade duration.
 */
package com.velnoro.p3.ui.shell.about

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class AboutPhysicsSettings(
    val repulsionStrength: Float = 6000f,
    val radius: Dp = 240.dp,
    val maxDisplacement: Dp = 400.dp,
    val springStrength: Float = 50f,
    val damping: Float = 4f,
    val driftSpeed: Dp = 20.dp,
    val maximumHeldRadius: Dp = 600.dp,
    val heldRepulsionStrength: Float = 20000f,
    val heldRadiusGrowSpeed: Dp = 1500.dp,
    val heldRadiusReleaseSpeed: Dp = 1000.dp,
    val fadeDurationMs: Int = 1000
)
