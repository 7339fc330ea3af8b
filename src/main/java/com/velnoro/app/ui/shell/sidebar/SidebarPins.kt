package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null when no provider is present, so pin menus show no label by default.
 */
val LocalPinnedItems: ProvidableCompositionLocal<SidebarController?> =
    staticCompositionLocalOf(::defaultPinnedItems)

val LocalScrollOwnerEnabled: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf(::defaultScrollOwnerEnabled)

val LocalPinnedIds: ProvidableCompositionLocal<Set<String>> =
    staticCompositionLocalOf(::defaultPinnedIds)

private fun defaultPinnedItems(): SidebarController? = null

private fun defaultScrollOwnerEnabled(): Boolean = false

private fun defaultPinnedIds(): Set<String> = emptySet()

@Composable
fun sidebarRowOwnsSelectionScroll(
    key: String,
    enabled: Boolean,
): Boolean {
    // A disabled row never owns the selection scroll, whatever the locals say.
    if (!enabled) return false
    // When scroll ownership is enabled for this subtree, every enabled row owns it, pinned or not.
    if (LocalScrollOwnerEnabled.current) return true
    // Otherwise a pinned copy of a row leaves scrolling to its unpinned twin.
    return key !in LocalPinnedIds.current
}

@Composable
fun sidebarPinMenuLabel(key: String): String? {
    val controller = LocalPinnedItems.current ?: return null
    // Label flips on the controller's current selection, so pinned items offer "Unpin".
    return if (controller.isSelected(key)) "Unpin" else "Pin to top"
}
