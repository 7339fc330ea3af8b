package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.Color

/**
 * UI spec for a confidence display:
 * label, percentage, counts, supporting text, and colors.
 */
internal data class ConfidenceSpec(
    val label: String,
    val percentage: String,
    val counted: Int,
    val notCounted: Int,
    val supportingText: String,
    val emphasisColor: Color,
    val countedColor: Color,
)
