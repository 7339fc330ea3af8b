/*
 * Merges the base sidebar model, the catalog details and the expanded folder ids into a single
 * Ready state.
 */
package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

internal class SidebarUiCombiner : suspend (
    SidebarUiModel,
    ShellSidebarCatalogDetails,
    Set<String>,
) -> SidebarState.Ready {
    /**
     * The model comes only from baseModel, the search model, list items, settled flag and
     * inspector summaries come from details, and expandedIds becomes expandedFolderKeys.
     */
    override suspend fun invoke(
        baseModel: SidebarUiModel,
        details: ShellSidebarCatalogDetails,
        expandedIds: Set<String>,
    ): SidebarState.Ready =
        SidebarState.Ready(
            model = baseModel,
            searchModel = details.searchModel,
            sourcesSettled = details.sourcesSettled,
            listItems = details.listItems,
            sourceInspectorSummaries = details.sourceInspectorSummaries,
            listInspectorSummaries = details.listInspectorSummaries,
            filterInspectorSummaries = details.filterInspectorSummaries,
            libraryInspectorSummary = details.libraryInspectorSummary,
            expandedFolderKeys = expandedIds,
        )
}
