package com.velnoro.ui.shell.compact.select

import androidx.compose.runtime.Immutable
import com.velnoro.app.ui.shell.sidebar.SidebarListCombinationScope
import com.velnoro.app.ui.shell.sidebar.SidebarListItemType
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.player.ui.shell.compact.CompactListPendingSync

/**
 * Row state for one entry in the compact select list; each field is part of equality, so any
 * change to any field gives an unequal row.
 */
@Immutable
data class CompactSelectRowUiModel(
    val itemId: String,
    val label: String,
    val countLabel: String?,
    val kind: CompactSelectRowKind,
    val selected: Boolean = false,
    val indent: Int = 0,
    val isLinked: Boolean = false,
    val hasChildren: Boolean = false,
    val isExpanded: Boolean = false,
    val folderKey: String? = null,
    val canSync: Boolean = false,
    val isSyncing: Boolean = false,
    val showRename: Boolean = false,
    val renameSyncsTo: String? = null,
    val showDelete: Boolean = false,
    val showCombineLists: Boolean = false,
    val detachLabel: String? = null,
    val listTypeLabel: String = "list",
    /** Sidebar tree kind of this row. */
    val sidebarListItemType: SidebarListItemType? = null,
    /** Combination scope for combined lists. */
    val combinationScope: SidebarListCombinationScope? = null,
    /** Pin state; a non-null value counts as an extra action. */
    val isPinned: Boolean? = null,
    /** Sidebar item id for metric lookup; defaults to [itemId]. */
    val metricItemId: String = itemId,
    val sourceKinds: List<SourceKind> = emptyList(),
    /** Source preselected when creating a new list from this row. */
    val newListIn: CompactCreateListSource? = null,
    /** Backing list id for combined rows. */
    val combinedListId: String? = null,
    val pendingSync: CompactListPendingSync? = null
) {
    /**
     * True when any per-row action beyond plain selection is on offer. A non-null isPinned counts
     * even when false, since both pin and unpin are actions; selected, indent and expansion never
     * count.
     */
    fun hasExtraActions(): Boolean =
        canSync ||
            showRename ||
            showDelete ||
            showCombineLists ||
            detachLabel != null ||
            isPinned != null ||
            newListIn != null
}
