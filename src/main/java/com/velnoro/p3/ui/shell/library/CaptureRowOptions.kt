package com.velnoro.p3.ui.shell.library

import androidx.compose.ui.unit.IntOffset

/**
 * What a capture row does: a click (with its two selection flags), the menu at a place, and
 * whether the row shows its tracks and how it opens or closes them.
 */
data class CaptureRowOptions(
    val onClick: (Boolean, Boolean) -> Unit = { _, _ -> },
    val onContextMenu: (IntOffset) -> Unit = {},
    val expanded: Boolean = false,
    val onToggle: () -> Unit = {},
)
