/*
 * Immutable per-particle values: x fraction, phase offset, size, scale, rotation, drift and
 * artwork index.
 */
package com.velnoro.app.ui.shell.contextbar

import androidx.compose.ui.unit.Dp

internal data class RainParticle(
    val xFraction: Float,
    val phaseOffset: Float,
    val baseSize: Dp,
    val scale: Float,
    val rotation: Float,
    val drift: Float,
    val artworkIndex: Int,
)
