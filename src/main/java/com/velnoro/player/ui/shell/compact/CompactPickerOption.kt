package com.velnoro.player.ui.shell.compact

import androidx.compose.ui.graphics.vector.ImageVector

/** One row in a compact destination picker. */
internal data class CompactPickerOption(
    val label: String,
    val icon: ImageVector? = null,
)
