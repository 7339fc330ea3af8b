package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.filtering.AndFilter
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.components.filters.FilterConjunction
import com.velnoro.p3.ui.components.filters.FilterColumnRegistry
import com.velnoro.p3.ui.components.filters.FilterOperator
import com.velnoro.p3.ui.components.filters.FilterRowUi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.filtering.SourceKeys
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the filter UI state and derives the filter predicate from each state.
 *
 * The rows are the filter bar's chips, one per column, over the columns of [registry]; a chip
 * whose column is excluded keeps the tracks its row does not. [contextKey] names the screen the
 * state belongs to ("tracks", "tags"). Saved filters are read from [filterRepository], and the
 * lists their rows name from [tagRepository].
 */
class FilterStateHolder(
    private val filterRepository: FilterRepository,
    val registry: FilterColumnRegistry,
    val contextKey: String,
    private val tagRepository: TagRepository,
) {

    /**
     * Only this holder can write states; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(FilterUiState())
    val state: StateFlow<FilterUiState> = _state.asStateFlow()

    private val _predicate = MutableStateFlow<FilterNode>(AndFilter(emptyList()))

    private val _currentFilter = MutableStateFlow<SavedFilter?>(null)

    /** The saved filter the bar shows (and saving overwrites); null for rows of the user's own. */
    val currentFilter: StateFlow<SavedFilter?> = _currentFilter.asStateFlow()

    /** The filter predicate of the current state; an empty And (every track) while no row is filled. */
    val predicate: StateFlow<FilterNode> = _predicate.asStateFlow()

    /** Builds the filter predicate for the given state. */
    private fun predicateOf(filterUiState: FilterUiState): FilterNode = filterUiState.toFilterNode(registry)

    /** Emits the filter predicate for every state change. */
    fun predicate(): Flow<FilterNode> = predicate

    /** The predicate of [rows] alone; null when none of them is filled. */
    fun predicateFromRows(rows: List<FilterRowUi>): FilterNode? = FilterNodeConverter().createTree(rows, registry, emptyMap())

    /** The predicate of a saved filter's [payload], its list rows matched among [tags]. */
    fun predicateFromPayload(payload: SavedUiFilterPayload, tags: List<Tag>): FilterNode = stateOf(payload, tags, emptyList(), emptySet()).toFilterNode(registry)

    private val _columnEvents = MutableSharedFlow<List<FilterColumnId>>(extraBufferCapacity = 1)

    /** The columns of each saved filter as it is shown in the bar. */
    val columnEvents: SharedFlow<List<FilterColumnId>> = _columnEvents

    /** The columns the bar offers. */
    fun columns() = registry.enabledColumns

    private fun update(dirty: Boolean = true, transform: (FilterUiState) -> FilterUiState) {
        val next = transform(_state.value).let { state ->
            state.copy(
                activeChips = state.filterRows
                    .filter { row -> registry.findColumn(row.columnId)?.let(row::isFilled) == true }
                    .map { ColumnSelection(it.rowId, it.columnId) },
                isDirty = dirty,
            )
        }
        _state.value = next
        _predicate.value = predicateOf(next)
    }

    /** The row [rowId] when it is in the bar, else the column's row, else a new row on [columnId]. */
    private fun rowFor(columnId: FilterColumnId, operator: FilterOperator?, rowId: String?): FilterRowUi {
        val rows = _state.value.filterRows
        val existing = rows.firstOrNull { it.rowId == rowId } ?: rows.firstOrNull { it.columnId == columnId }
        return existing ?: FilterRowUi.create(columnId = columnId, operator = operator, registry = registry)
    }

    private fun putRow(row: FilterRowUi) = update { state ->
        val rows = state.filterRows
        val next = if (rows.any { it.rowId == row.rowId }) rows.map { if (it.rowId == row.rowId) row else it } else rows + row
        state.copy(filterRows = next, lastEditedRowId = row.rowId)
    }

    /** Sets the operator of the column's row (its default when null), keeping the value typed so far. */
    fun setFilterOperator(columnId: FilterColumnId, operator: FilterOperator?, rowId: String?) {
        val column = registry.findColumn(columnId) ?: return
        val row = rowFor(columnId, operator, rowId)
        putRow(row.copy(operator = operator ?: column.defaultOperator).withRawValue(row.rawValue, column))
    }

    /** Types [text] into the column's row, with [operator] (the row's own when null). */
    fun setTextFilterValue(columnId: FilterColumnId, operator: FilterOperator?, text: String, rowId: String) {
        val column = registry.findColumn(columnId) ?: return
        val row = rowFor(columnId, operator, rowId)
        putRow(row.copy(operator = operator ?: row.operator).withRawValue(text, column))
    }

    /**
     * Picks values of the column's row: lists ([tags]) or other values ([ids], shown as [labels]).
     * [node] is what the picked saved filters stand for, on a Saved filter row.
     */
    fun setMultiSelectFilter(
        columnId: FilterColumnId,
        operator: FilterOperator,
        tags: List<Tag>,
        ids: List<String>,
        labels: List<String>,
        rowId: String,
        node: FilterNode,
    ) {
        val row = rowFor(columnId, operator, rowId)
            .copy(operator = operator, selectedTags = tags, selectedIds = ids, selectedLabels = labels, rawValue = labels.firstOrNull().orEmpty())
        if (columnId == FilterColumnId.SavedFilter) {
            _state.value = _state.value.copy(savedFilterReferenceNodes = _state.value.savedFilterReferenceNodes + (row.rowId to node))
        }
        putRow(row)
    }

    /** Keeps the tracks of the sources [picked] (their keys) in the bar's Source row; none picked takes the row out. */
    fun applySourceSelection(sources: List<SourceInfo>, playlists: List<Tag>, picked: List<String>) {
        val column = registry.findColumn(FilterColumnId.Source) ?: return
        val row = rowFor(FilterColumnId.Source, null, null)
        if (picked.isEmpty()) return removeFilter(row.rowId)
        val labels = picked.map { key -> sources.firstOrNull { SourceKeys.keyOf(it.source) == key }?.source?.displayName ?: key }
        setMultiSelectFilter(FilterColumnId.Source, row.operator ?: column.defaultOperator, emptyList(), picked, labels, row.rowId, AndFilter(emptyList()))
    }

    /** Takes the chip [rowId] out of the bar. */
    fun removeFilter(rowId: String) = update { state ->
        state.copy(
            filterRows = state.filterRows.filterNot { it.rowId == rowId },
            savedFilterReferenceNodes = state.savedFilterReferenceNodes - rowId,
        )
    }

    /** Makes the column's chips keep the tracks they don't match ([excluded]), or match them again. */
    fun setFilterColumnExcluded(columnId: FilterColumnId, excluded: Boolean) = update { state ->
        state.copy(excludedFilterColumnIds = if (excluded) state.excludedFilterColumnIds + columnId else state.excludedFilterColumnIds - columnId)
    }

    /** Adds a row on [columnId] to the advanced filter's root (Where) rows; returns its id. */
    fun addAdvancedRow(columnId: FilterColumnId, conjunction: FilterConjunction?): String {
        val row = FilterRowUi.create(columnId = columnId, operator = null, registry = registry).copy(conjunction = conjunction)
        update { it.copy(advancedFilterRows = it.advancedFilterRows + row) }
        return row.rowId
    }

    /** Puts [row] in place of the advanced row (of the root, or of a group) of its id. */
    fun updateAdvancedRow(row: FilterRowUi, node: FilterNode?) = update { state ->
        fun List<FilterRowUi>.put() = map { if (it.rowId == row.rowId) row else it }
        state.copy(
            advancedFilterRows = state.advancedFilterRows.put(),
            advancedFilterGroups = state.advancedFilterGroups.map { it.copy(rows = it.rows.put()) },
            savedFilterReferenceNodes = if (node != null) state.savedFilterReferenceNodes + (row.rowId to node) else state.savedFilterReferenceNodes,
        )
    }

    /** Takes the advanced row [rowId] out, from the root or from its group. */
    fun removeAdvancedRow(rowId: String) = update { state ->
        state.copy(
            advancedFilterRows = state.advancedFilterRows.filterNot { it.rowId == rowId },
            advancedFilterGroups = state.advancedFilterGroups.map { group -> group.copy(rows = group.rows.filterNot { it.rowId == rowId }) },
            savedFilterReferenceNodes = state.savedFilterReferenceNodes - rowId,
        )
    }

    /** How the root's rows and the groups join: all, any or none of them. */
    fun setAdvancedGroupOperator(operator: AdvancedGroupOperator) = update { it.copy(advancedGroupOperator = operator) }

    /** Adds an empty group; returns its id. */
    fun addAdvancedFilterGroup(): String {
        val group = AdvancedFilterGroupUi()
        update { it.copy(advancedFilterGroups = it.advancedFilterGroups + group) }
        return group.id
    }

    fun removeAdvancedFilterGroup(groupId: String) = update { state ->
        state.copy(advancedFilterGroups = state.advancedFilterGroups.filterNot { it.id == groupId })
    }

    /** How the rows of the group [groupId] join. */
    fun setAdvancedFilterGroupOperator(groupId: String, operator: AdvancedGroupOperator) = update { state ->
        state.copy(advancedFilterGroups = state.advancedFilterGroups.map { if (it.id == groupId) it.copy(operator = operator) else it })
    }

    /** Adds a row on [columnId] to the group [groupId]; returns its id. */
    fun addAdvancedGroupRow(groupId: String, columnId: FilterColumnId, conjunction: FilterConjunction?): String {
        val row = FilterRowUi.create(columnId = columnId, operator = null, registry = registry).copy(conjunction = conjunction)
        update { state -> state.copy(advancedFilterGroups = state.advancedFilterGroups.map { if (it.id == groupId) it.copy(rows = it.rows + row) else it }) }
        return row.rowId
    }

    /** Opens or closes the advanced filter's menu. */
    fun setAdvancedFilterOpen(open: Boolean) = update(_state.value.isDirty) { it.copy(isAdvancedDialogOpen = open) }

    /** Makes the advanced filter keep the tracks it doesn't match ([excluded]), or match them again. */
    fun setAdvancedFilterExcluded(excluded: Boolean) = update { it.copy(isAdvancedFilterExcluded = excluded) }

    /** Clears the advanced filter's rows and groups. */
    fun clearAdvancedFilter() = update { it.copy(advancedFilterRows = emptyList(), advancedFilterGroups = emptyList(), isAdvancedFilterExcluded = false, isAdvancedDialogOpen = false) }

    /** Clears every row, so the filter keeps every track. */
    fun resetFilter() {
        _currentFilter.value = null
        update(dirty = false) { FilterUiState() }
    }

    /**
     * Shows the saved filter named [name] (whatever its case) in the bar, replacing the rows there.
     * Returns false when no saved filter has that name.
     */
    suspend fun applySavedFilter(name: String): Boolean {
        val filters = filterRepository.loadFilters()
        val filter = filters.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } ?: return false
        applySavedFilter(filter, filters)
        return true
    }

    /** Shows [filter] in the bar; its Saved filter rows stand for the filters of [filters] they name. */
    suspend fun applySavedFilter(filter: SavedFilter, filters: List<SavedFilter>) {
        _state.value = _state.value.copy(isApplying = true)
        val tags = tagRepository.getTags().getOrNull().orEmpty()
        val state = stateOf(filter.payload ?: SavedUiFilterPayload(), tags, filters, setOf(filter.id))
        _currentFilter.value = filter
        update(dirty = false) { state }
        _columnEvents.tryEmit(state.filterRows.map { it.columnId }.distinct())
    }

    /** What each of the saved filters [ids] keeps, for a Saved filter row that names them. */
    fun savedFilterNodes(ids: List<String>, filters: List<SavedFilter>, tags: List<Tag>): List<FilterNode> =
        filters.filter { it.id in ids }.map { stateOf(it.payload ?: SavedUiFilterPayload(), tags, filters, setOf(it.id)).toFilterNode(registry) }

    /**
     * Saves the rows in the bar under [name], replacing the saved filter of that name, and shows it
     * as the bar's saved filter.
     */
    suspend fun saveFilter(name: String) {
        val state = _state.value
        filterRepository.upsertFilter(
            name,
            buildAdvancedPayload(state.filterRows, state.advancedFilterRows, state.advancedGroupOperator, state.advancedFilterGroups),
        )
        _currentFilter.value = filterRepository.loadFilters().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
        _state.value = state.copy(isDirty = false)
    }

    /**
     * Saves the rows in the bar as a new filter named [name] (shown with the icon [icon]) and shows
     * it as the bar's saved filter; false (and nothing saved) when another saved filter has that name.
     */
    suspend fun saveFilterAsNew(name: String, icon: String? = null): Boolean {
        val state = _state.value
        val payload = buildAdvancedPayload(state.filterRows, state.advancedFilterRows, state.advancedGroupOperator, state.advancedFilterGroups)
            .copy(iconResource = icon)
        val saved = filterRepository.saveFilter(name, "", payload).getOrNull() ?: return false
        _currentFilter.value = saved
        _state.value = state.copy(isDirty = false)
        return true
    }

    /**
     * The state that shows [payload]: its rows, advanced rows and groups, with the nodes of the
     * saved filters its rows name ([seen] are the filters on the way here, which a row can't name
     * again without a loop).
     */
    private fun stateOf(payload: SavedUiFilterPayload, tags: List<Tag>, filters: List<SavedFilter>, seen: Set<String>): FilterUiState {
        val rows = parseRows(payload, tags, registry)
        val advancedRows = parseAdvancedRows(payload, tags, registry)
        val groups = parseGroups(payload, tags, registry)
        val references = (rows + advancedRows + groups.flatMap { it.rows })
            .filter { it.columnId == FilterColumnId.SavedFilter }
            .associate { row -> row.rowId to referenceNode(row, tags, filters, seen) }
        return FilterUiState(
            filterRows = rows,
            advancedGroupOperator = advancedOperator(payload),
            advancedFilterRows = advancedRows,
            advancedFilterGroups = groups,
            savedFilterReferenceNodes = references,
        )
    }

    /** What a Saved filter row stands for: any, all or none of the filters it names. */
    private fun referenceNode(row: FilterRowUi, tags: List<Tag>, filters: List<SavedFilter>, seen: Set<String>): FilterNode {
        val nodes = row.selectedIds.mapNotNull { id ->
            val filter = filters.firstOrNull { it.id == id || it.name == id }?.takeIf { it.id !in seen } ?: return@mapNotNull null
            stateOf(filter.payload ?: SavedUiFilterPayload(), tags, filters, seen + filter.id).toFilterNode(registry)
        }
        return savedFilterNode(row.operator, nodes)
    }
}
