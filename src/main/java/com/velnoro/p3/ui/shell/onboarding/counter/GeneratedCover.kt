/*
 * Bundles one generated cover's archetype, four colors, rotation and three variant values as plain
 * immutable data, with no logic.
 */
package com.velnoro.p3.ui.shell.onboarding.counter

import androidx.compose.ui.graphics.Color

internal data class GeneratedCover(
    val archetype: CoverArchetype,
    val background: Color,
    val backgroundEnd: Color,
    val ink: Color,
    val accent: Color,
    val rotationDegrees: Float,
    val variantA: Float,
    val variantB: Float,
    val variantC: Float,
)
