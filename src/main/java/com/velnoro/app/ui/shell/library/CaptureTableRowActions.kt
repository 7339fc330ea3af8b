/*
 * Holds a table row's click, context-menu and expand callbacks plus expansion state, each
 * defaulting to a no-op.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.ui.unit.IntOffset

internal data class CaptureTableRowActions(
    val onClick: (isShiftClick: Boolean, isMetaOrCtrlClick: Boolean) -> Unit = { _, _ -> },
    val onContextMenu: (IntOffset) -> Unit = { },
    val isExpanded: Boolean = false,
    val onExpandToggle: () -> Unit = { },
)
