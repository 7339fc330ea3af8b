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
}
