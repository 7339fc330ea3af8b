/*
 * UI state for the compact context bar: title, changes summary, sync and restore flags, sort
 * options, shared-list and store-demo headers, and filter-bar status. By default,
 * hasPendingChanges is derived from changesSummary through isChangesSummary. It is therefore false
 * when the summary is null, "No changes", "Interrupted" or "Looking for changes…".
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.runtime.Immutable
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListHeaderUiModel

@Immutable
internal data class CompactContextBarUiModel(
    val title: String,
    val titleSuffix: String? = null,
    val changesSummary: String?,
    val hasPendingChanges: Boolean = isChangesSummary(changesSummary),
    val canSync: Boolean = true,
    val syncActionLabel: String = "Sync all",
    val showFilterAndVisualization: Boolean = true,
    val isSyncInProgress: Boolean = false,
    val isRestoring: Boolean = false,
    val metadataLine: String? = null,
    val sortOptions: List<CompactSortOptionUiModel> = emptyList(),
    val canSelectTracks: Boolean = false,
    val sharedList: SharedListHeaderUiModel? = null,
    val storeDemo: CompactStoreDemoUiModel? = null,
    val isGraph: Boolean = false,
    val activeFilterCount: Int = 0,
    val filterBarOpen: Boolean = false,
    val filterBarHidden: Boolean = false,
    val hasSearchQuery: Boolean = false,
) {
    /**
     * A null changesSummary hides the label even while syncing or restoring. Importing wins over
     * syncing: summary "3 changes" with isRestoring and isSyncInProgress both true gives
     * "Importing…".
     */
    val progressLabel: String?
        get() = when {
            changesSummary == null -> null
            changesSummary == "Importing\u2026" || isRestoring -> "Importing\u2026"
            isSyncInProgress -> "Syncing\u2026"
            else -> null
        }
}
