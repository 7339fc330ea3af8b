package com.velnoro.app.ui.shell.sidebar

import androidx.compose.ui.graphics.vector.ImageVector

/** An icon button that a sidebar row shows in place of its count while hovered. */
data class SidebarItemAction(
    val icon: ImageVector,
    val contentDescription: String?,
    val onClick: () -> Unit,
)
