/*
 * Describes one sidebar row as an immutable value, so Compose can skip recomposing a row whose
 * presentation compares equal; only label and icon lack defaults.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Immutable

@Immutable
data class SidebarRowPresentation(
    val label: String,
    val icon: SidebarIcon?,
    val selected: Boolean = false,
    val metricItemId: String? = null,
    val countLabel: String? = null,
    val badgeLabel: String? = null,
    val accessibleName: String? = null,
    val actions: List<SidebarItemAction> = emptyList(),
    val testTag: String? = null,
    /** When set, overrides the row's visual state. */
    val visualStateOverride: SidebarNavItemVisualState? = null,
)
