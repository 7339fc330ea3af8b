package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.filtering.NotFilter
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterColumnCatalog
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterColumnRegistry
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterOperator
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
    /** A saved filter is being read into the bar. */
    val isApplying: Boolean = false,
) {
    /** Returns the chip of the last edited row, or else the last chip. */
    fun findActiveChip(): ColumnSelection? =
        activeChips.find { it.rowId == lastEditedRowId } ?: activeChips.lastOrNull()
}

/**
 * The filter this state stands for: the bar's rows joined by their conjunctions (the rows of an
 * excluded column negated), and with them the advanced rows and groups as [advancedGroupOperator]
 * joins them, each root row and each group one part (negated when the advanced filter is excluded). Rows that aren't filled drop out; with
 * none left it is an empty And, which keeps every track.
 */
fun FilterUiState.toFilterNode(registry: FilterColumnRegistry = FilterColumnCatalog): FilterNode {
    val converter = FilterNodeConverter()
    val rows = filterRows.map { if (it.columnId in excludedFilterColumnIds) it.copy(conjunction = FilterConjunction.Not) else it }
    val basic = converter.createTree(rows, registry, savedFilterReferenceNodes)
    fun joined(rows: List<FilterRowUi>, operator: AdvancedGroupOperator): FilterNode? =
        rows.mapNotNull { converter.createTree(listOf(it.copy(conjunction = null)), registry, savedFilterReferenceNodes) }
            .takeIf { it.isNotEmpty() }
            ?.let { advancedNode(operator, it) }
    val parts = advancedFilterRows.mapNotNull { joined(listOf(it), AdvancedGroupOperator.AllTrue) } +
        advancedFilterGroups.mapNotNull { joined(it.rows, it.operator) }
    val advanced = parts.takeIf { it.isNotEmpty() }?.let { advancedNode(advancedGroupOperator, it) }
        ?.let { if (isAdvancedFilterExcluded) NotFilter(it) else it }
    val nodes = listOfNotNull(basic, advanced)
    return nodes.singleOrNull() ?: AndFilter(nodes)
}

/** [nodes] joined as [operator] says: all of them, any of them, or none of them must hold. */
internal fun advancedNode(operator: AdvancedGroupOperator, nodes: List<FilterNode>): FilterNode = when (operator) {
    AdvancedGroupOperator.AllTrue -> nodes.singleOrNull() ?: AndFilter(nodes, LogicalOperator.And)
    AdvancedGroupOperator.AnyTrue -> nodes.singleOrNull() ?: AndFilter(nodes, LogicalOperator.Or)
    AdvancedGroupOperator.NoneTrue -> NotFilter(AndFilter(nodes, LogicalOperator.Or))
}

/** What a Saved filter row with [operator] stands for, over the filters it names ([nodes]). */
internal fun savedFilterNode(operator: FilterOperator, nodes: List<FilterNode>): FilterNode = when (operator) {
    FilterOperator.IsAll -> advancedNode(AdvancedGroupOperator.AllTrue, nodes)
    FilterOperator.IsNone, FilterOperator.IsNot -> advancedNode(AdvancedGroupOperator.NoneTrue, nodes)
    else -> advancedNode(AdvancedGroupOperator.AnyTrue, nodes)
}
