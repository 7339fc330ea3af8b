/*
 * Decides whether the rows of the active list can be reordered by hand and, if not, gives one
 * reason for why. eligibilityFor checks the active tag, the sort, the search text and the filter
 * state in a fixed order, and the first check that fails sets the reason. The filter checks
 * compare the active filter rows, field by field, with the rows FilterRowFactory builds for the
 * tag.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.domain.sort.SortState
import com.velnoro.p3.ui.components.filters.FilterRowUi
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.screens.tracks.presets.FilterRowFactory

internal fun eligibilityFor(
    activeTag: Tag?,
    sort: SortState,
    search: String,
    filterState: FilterUiState,
): PlaylistReorderEligibility {
    // The checks run in priority order and the first one that fails is reported. For example, a
    // list sorted by another column with a search active reports SortedByAnotherColumn.
    val reason = when {
        activeTag == null -> PlaylistReorderDisabledReason.OutsidePlaylistScope
        !activeTag.capabilities.canReorder -> PlaylistReorderDisabledReason.UnsupportedByList
        !sort.isManualOrder() -> PlaylistReorderDisabledReason.SortedByAnotherColumn
        search.isNotBlank() -> PlaylistReorderDisabledReason.SearchActive
        !matchesTagFilters(filterState, activeTag) -> PlaylistReorderDisabledReason.AdditionalFilters
        else -> null
    }
    // assignmentDragAvailable is left at its default of true for every result built here.
    return PlaylistReorderEligibility(
        canReorder = reason == null,
        disabledReason = reason,
    )
}

/**
 * An ascending or descending sort on the "order" key also counts as manual order.
 */
internal fun SortState.isManualOrder(): Boolean =
    direction == SortDirection.MANUAL || key == "order"

// True when the tag's single filter row is among the active filter rows and its column is not excluded.
internal fun matchesSingleTagFilter(state: FilterUiState, activeTag: Tag): Boolean {
    // This returns false when the factory gives no row or more than one row.
    val expected = FilterRowFactory.playlistFilter(activeTag).singleOrNull() ?: return false
    if (expected.columnId in state.excludedFilterColumnIds) return false
    // Other active rows may sit alongside the tag's row, since only its presence is required.
    return state.filterRows.any { filterRowsMatch(it, expected) }
}

internal fun hasMatchingTagFilter(activeTag: Tag?, state: FilterUiState): Boolean =
    activeTag?.let { matchesSingleTagFilter(state, it) } ?: false

internal fun matchesTagFilterList(state: FilterUiState, activeTag: Tag): Boolean {
    // Any advanced row or group rules out a match.
    if (state.advancedFilterRows.isNotEmpty() || state.advancedFilterGroups.isNotEmpty()) return false
    val expected = com.velnoro.p3.ui.screens.tracks.presets.FilterRowFactory.tagFilter(activeTag)
    // Unlike matchesTagFilters, an empty expected list never matches here.
    if (expected.isEmpty()) return false
    if (expected.any { it.columnId in state.excludedFilterColumnIds }) return false
    // Checking the size before zip means the rows must match one for one, in the same order, so
    // any extra or reordered row fails.
    if (state.filterRows.size != expected.size) return false
    return state.filterRows.zip(expected).all { (actual, wanted) ->
        actual.conjunction == wanted.conjunction &&
            actual.columnId == wanted.columnId &&
            actual.operator == wanted.operator &&
            actual.rawValue == wanted.rawValue &&
            actual.typedValue == wanted.typedValue &&
            actual.selectedTags == wanted.selectedTags &&
            actual.selectedIds == wanted.selectedIds &&
            actual.selectedLabels == wanted.selectedLabels
    }
}

internal fun matchesTagFilters(state: FilterUiState, activeTag: Tag): Boolean {
    if (state.advancedFilterRows.isNotEmpty() || state.advancedFilterGroups.isNotEmpty()) return false
    val expected = FilterRowFactory.playlistFilter(
        activeTag,
    )
    // If the factory gives no rows and no simple rows are active, the zip is empty and the result
    // is true.
    if (expected.any { it.columnId in state.excludedFilterColumnIds }) return false
    val simpleRows = state.filterRows
    if (simpleRows.size != expected.size) return false
    return simpleRows.zip(expected).all { (actual, wanted) ->
        actual.conjunction == wanted.conjunction &&
            actual.columnId == wanted.columnId &&
            actual.operator == wanted.operator &&
            actual.rawValue == wanted.rawValue &&
            actual.typedValue == wanted.typedValue &&
            actual.selectedTags == wanted.selectedTags &&
            actual.selectedIds == wanted.selectedIds &&
            actual.selectedLabels == wanted.selectedLabels
    }
}

/**
 * Two rows count as matching when these eight fields are equal.
 */
private fun filterRowsMatch(actual: FilterRowUi, wanted: FilterRowUi): Boolean =
    actual.conjunction == wanted.conjunction &&
        actual.columnId == wanted.columnId &&
        actual.operator == wanted.operator &&
        actual.rawValue == wanted.rawValue &&
        actual.typedValue == wanted.typedValue &&
        actual.selectedTags == wanted.selectedTags &&
        actual.selectedIds == wanted.selectedIds &&
        actual.selectedLabels == wanted.selectedLabels
