package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset

/** Where the lifted preview and the menu card go: the preview's vertical shift, the menu's
 *  offset and height, and whether the menu sits below the preview and aligns to its end. */
@Immutable
internal data class CompactContextMenuPlacement(
    val previewShiftY: Float,
    val menuOffset: Offset,
    val menuHeight: Float,
    val below: Boolean,
    val alignEnd: Boolean,
)
