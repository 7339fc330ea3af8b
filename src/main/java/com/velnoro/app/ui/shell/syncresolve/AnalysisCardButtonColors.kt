/*
 * Holds the five colors used to draw one analysis card button.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.ui.graphics.Color

internal data class AnalysisCardButtonColors(
    val background: Color,
    val iconBackground: Color,
    val label: Color,
    val supportingText: Color,
    val icon: Color,
)
