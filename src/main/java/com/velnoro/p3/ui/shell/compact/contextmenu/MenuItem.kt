package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/** A single tappable entry in the context menu; [onClick] runs when the item is selected. */
@Immutable
class MenuItem(
    val label: String,
    val icon: ImageVector?,
    val testTag: String,
    val destructive: Boolean,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
