/*
 * Actions raised by the compact explore screen: sorting, syncing, reviewing changes, selecting
 * tracks, showing details, shared-list rows, choosing or resetting the store demo, and toggling
 * filters.
 */
package com.velnoro.app.ui.shell.compact.explore

import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind

sealed interface ExploreAction {
    data class SortOptionSelected(val optionId: String) : ExploreAction
    data class SortDirectionSelected(val ascending: Boolean) : ExploreAction
    data object SyncAll : ExploreAction
    data object ReviewChanges : ExploreAction
    data object SelectTracks : ExploreAction
    data object ShowDetails : ExploreAction
    /**
     * Identifies the chosen shared-list row by its kind.
     */
    data class SharedListRow(val kind: SharedListRowKind) : ExploreAction
    data class StoreDemoSelected(val storeId: String) : ExploreAction
    data object StoreDemoReset : ExploreAction
    data object ToggleFilters : ExploreAction
}
