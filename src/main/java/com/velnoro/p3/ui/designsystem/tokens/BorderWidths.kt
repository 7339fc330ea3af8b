package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.unit.dp

/**
 *  border‑width presets for consistent stroke sizing across the UI.
 */
object BorderWidths {
    /**
     * A zero width keeps the stroke parameter in place while drawing no visible border.
     */
    val width0 = 0.dp
    val width1 = 1.dp
    val width2 = 2.dp

    // Role names that callers read from TangleDesignSystem.strokes.
    val hairline = width1
    val thin = width1
    val regular = width1
    val base = width1
    val border = width1
    val width = width1
    val divider = width1
    val borderWidth = width1
    val thick = width2
    val strong = width2
    fun thin() = thin
}
