/*
 * Pairs a metric source item with the sidebar items listed under it.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

internal data class SidebarSourceGroup(
    val source: SidebarUiModel.SidebarItem.MetricSourceItem,
    val children: List<SidebarUiModel.SidebarItem>,
)
