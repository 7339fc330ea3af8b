package com.velnoro.app.ui.shell.sidebar

import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel

/**
 * Sealed sidebar UI state.
 *
 * - Loading: sidebar has not yet loaded data.
 * - Ready: sidebar has loaded data and is ready for user interaction.
 */
sealed interface SidebarState {
    /** Sidebar is loading data. */
    data object Loading : SidebarState

    /**
     * Sidebar is ready to support user interaction.
     *
     * @param model Full unfiltered sidebar model.
     * @param searchModel Post-search sidebar model.
     * @param sourcesSettled True when source roots have all reported their initial
     *   sync state.
     * @param listItems Flat list of sidebar items.
     * @param sourceInspectorSummaries Per-source inspector summaries keyed by item id.
     * @param listInspectorSummaries Per-list inspector summaries keyed by item id.
     * @param filterInspectorSummaries Per-filter inspector summaries keyed by item id.
     * @param libraryInspectorSummary Library-wide inspector summary.
     * @param syncingItemIds Keys of items currently showing a syncing indicator.
     * @param isPopulating True during initial source root population.
     * @param animateNewSourceRoots True when newly added source roots should animate.
     * @param suppressCounts True when track counts should not be shown.
     * @param showSourceSyncSpinners True when source sync spinners should be shown.
     * @param spinningSourceRootIds Source root IDs that should spin, or null.
     */
    data class Ready(
        val model: SidebarUiModel,
        val searchModel: SidebarUiModel = model,
        val sourcesSettled: Boolean = true,
        val listItems: List<ShellSidebarListItem> = emptyList(),
        val sourceInspectorSummaries: Map<String, ShellSourceInspectorSummary> = emptyMap(),
        val listInspectorSummaries: Map<String, ShellListInspectorSummary> = emptyMap(),
        val filterInspectorSummaries: Map<String, ShellFilterInspectorSummary> = emptyMap(),
        val libraryInspectorSummary: ShellLibraryInspectorSummary = ShellLibraryInspectorSummary(),
        val syncingItemIds: Set<String> = emptySet(),
        val isPopulating: Boolean = false,
        val animateNewSourceRoots: Boolean = false,
        val suppressCounts: Boolean = false,
        private val showSourceSyncSpinners: Boolean = false,
        private val spinningSourceRootIds: Set<String>? = null,
        /** Pending Changes affordance visibility. */
        val showPendingChanges: Boolean = true,
        /** Sync/Resolve status item visibility. */
        val showSyncResolveStatus: Boolean = true,
        /** Expanded folder keys. */
        val expandedFolderKeys: Set<String> = emptySet(),
    ) : SidebarState {
        /** True when summary sync actions are unavailable because Pending Changes is hidden. */
        val isSummaryActionDisabled: Boolean
            get() = !showPendingChanges

        /**
         * Disabling Pending Changes overrides every summary. A source summary, when present,
         * decides on its own, even if its showSyncAction is false. Only without one are the list
         * summary's canSync or canSyncLocation consulted. An id with neither summary is inactive.
         */
        fun isSummaryActive(itemId: String): Boolean =
            if (isSummaryActionDisabled) false
            else sourceInspectorSummaries[itemId]?.showSyncAction ?: listInspectorSummaries[itemId]?.let { it.canSync || it.canSyncLocation } ?: false

        val hasSyncingItems: Boolean
            get() = syncingItemIds.isNotEmpty()

        /**
         * "source:all" alone does not count, so {"source:all"} gives false, while {"source:all",
         * "source:a"} gives true. Only ids with the "source:" prefix are considered.
         */
        val hasSourceFilter: Boolean
            get() = syncingItemIds.any { it.startsWith("source:") && it != "source:all" }

        /** True when the Pending Changes affordance is hidden. */
        val isPendingChangesDisabled: Boolean
            get() = !showPendingChanges

        /** Returns true if [itemId] should be rendered in the sidebar. */
        fun isItemVisible(itemId: String): Boolean = when {
            // "source:all" is matched before the key parsing below, so it never reaches that
            // branch. It shows while it is syncing or while Pending Changes is hidden.
            itemId == "source:all" -> syncingItemIds.contains(itemId) || isPendingChangesDisabled
            // Keys that SidebarScopeResolver can parse are shown only while at least one of their
            // combined lists is syncing. Without a list summary for the key, the item stays
            // hidden.
            SidebarScopeResolver.parseLinkedListKey(itemId) != null ->
                listInspectorSummaries[itemId]?.combinedLists?.any { it.itemId in syncingItemIds } ?: false
            // Any other row shows while it syncs, or while source spinners are shown for it (for
            // every source root when no roots are named).
            else -> syncingItemIds.contains(itemId) ||
                (showSourceSyncSpinners && spinningSourceRootIds?.contains(itemId) != false)
        }

        /** Returns true if [itemId] is visible and not actively syncing.
         *  Selectable = visible AND not syncing. */
        fun isItemSelectable(itemId: String): Boolean =
            itemId !in syncingItemIds && isItemVisible(itemId)
    }
}
