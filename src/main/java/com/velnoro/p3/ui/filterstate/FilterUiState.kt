package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterRowUi

/** Immutable UI model representing the current filter state. */
data class FilterUiState(
    val filterRows: List<FilterRowUi> = emptyList(),
    val excludedFilterColumnIds: Set<FilterColumnId> = emptySet(),
    val advancedGroupOperator: AdvancedGroupOperator = AdvancedGroupOperator.AllTrue,
    val advancedFilterRows: List<FilterRowUi> = emptyList(),
    val advancedFilterGroups: List<AdvancedFilterGroupUi> = emptyList(),
    val isAdvancedFilterExcluded: Boolean = false,
    val savedFilterReferenceNodes: Map<String, FilterNode> = emptyMap(),
    val isAdvancedDialogOpen: Boolean = false,
    val pendingRows: List<FilterRowUi> = emptyList(),
    val pendingGroups: List<AdvancedFilterGroupUi> = emptyList(),
    val activeChips: List<ColumnSelection> = emptyList(),
    val isDirty: Boolean = false,
    /** Last row the user interacted with. */
    val lastEditedRowId: String? = null,
) {
    /** Returns the chip of the last edited row, or else the last chip. */
    fun findActiveChip(): ColumnSelection? =
        activeChips.find { it.rowId == lastEditedRowId } ?: activeChips.lastOrNull()
}
