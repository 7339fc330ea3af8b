package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null when no provider is present, so pin menus show no label by default.
 */
val LocalPinnedItems: ProvidableCompositionLocal<SidebarController?> =
    staticCompositionLocalOf(::defaultPinnedItems)

private fun defaultPinnedItems(): SidebarController? = null

@Composable
fun sidebarPinMenuLabel(key: String): String? {
    val controller = LocalPinnedItems.current ?: return null
    // Label flips on the controller's current selection, so pinned items offer "Unpin".
    return if (controller.isSelected(key)) "Unpin" else "Pin to top"
}
