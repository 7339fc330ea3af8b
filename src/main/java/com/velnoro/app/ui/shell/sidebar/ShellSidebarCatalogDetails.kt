/*
 * Bundles everything the sidebar catalog shows into one immutable value: the search model, whether
 * sources have settled, list rows, and inspector summaries looked up by string key.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

/**
 * As a data class, two instances with equal fields compare equal.
 */
internal data class ShellSidebarCatalogDetails(
    val searchModel: SidebarUiModel,
    val sourcesSettled: Boolean,
    val listItems: List<ShellSidebarListItem>,
    val sourceInspectorSummaries: Map<String, ShellSourceInspectorSummary>,
    val listInspectorSummaries: Map<String, ShellListInspectorSummary>,
    val filterInspectorSummaries: Map<String, ShellFilterInspectorSummary>,
    val libraryInspectorSummary: ShellLibraryInspectorSummary,
)
