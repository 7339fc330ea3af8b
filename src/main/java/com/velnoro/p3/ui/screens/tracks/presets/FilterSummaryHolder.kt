/*
 * Derives the toolbar's filter button flags and toolbar model for the tracks screen from filter,
 * tag, source, paging and selection flows. summaryState compares the current draft payload with a
 * baseline payload, both passed through FilterRowFactory with the known tags, to decide whether
 * the filter is dirty and whether it can be saved, reset or overwritten. listState then combines
 * those flags with paging stats, selected track ids and the linked playlist tag. Both flows start
 * collecting eagerly in the given scope and hold all-false initial values until their inputs emit.
 */
package com.velnoro.p3.ui.screens.tracks.presets

import com.velnoro.p3.domain.core.PagingStats
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.filtering.SavedUiFilterPayload
import com.velnoro.p3.ui.components.filters.FilterColumnId
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.filterstate.buildSavedPayload
import com.velnoro.p3.ui.screens.tracks.uimodel.TracksToolbarUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.formatDuration
import com.velnoro.p3.ui.screens.tracks.uimodel.formatTrackCount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FilterSummaryHolder(
    filterUiState: StateFlow<FilterUiState?>,
    currentFilter: StateFlow<SavedFilter?>,
    selectedSourceName: StateFlow<String?>,
    allTags: StateFlow<List<Tag>>,
    currentFilterBaselinePayload: StateFlow<SavedUiFilterPayload?>,
    scope: CoroutineScope,
    pagingQueryStats: StateFlow<PagingStats?>,
    selectedTrackIds: StateFlow<Set<Long>>,
    selectedPlaylistTag: StateFlow<Tag?>,
) {
    /**
     * A null UI state is treated as a default FilterUiState. Draft and baseline both get their
     * last payload field cleared, so a difference in that field alone never makes the filter
     * dirty.
     */
    val summaryState: StateFlow<FilterButtonState> = combine(
        filterUiState, currentFilter, selectedSourceName, allTags, currentFilterBaselinePayload
    ) { uiState, filter, sourceName, tags, currentFilterBaseline ->
        val draftPayload = FilterRowFactory.retainValidDraftFilters(uiState ?: FilterUiState(), tags).copyWithLastFieldCleared()
        // Baseline choice: a built-in filter compares against an empty payload; otherwise a stored
        // baseline wins; with no filter but a selected source, the baseline is built from the
        // source filter for that name; anything else is empty.
        val baselinePayload = when {
            filter?.isBuiltIn == true -> SavedUiFilterPayload()
            currentFilterBaseline != null -> currentFilterBaseline
            filter == null && sourceName != null ->
                buildSavedPayload(FilterRowFactory.sourceFilter(sourceName))

            else -> SavedUiFilterPayload()
        }.let { FilterRowFactory.retainValidFilters(it, tags) }.copyWithLastFieldCleared()
        val hasActiveFilters = FilterRowFactory.hasAnyRows(draftPayload)
        val hasSourceFilter = draftPayload.rows.any { it.columnId == FilterColumnId.Source.storageKey() }
        val hasVisibleFilterContent = hasSourceFilter ||
            draftPayload.advancedRows.isNotEmpty() ||
            draftPayload.advancedGroups.isNotEmpty()
        val isFilterDirty = draftPayload != baselinePayload
        val canOverwriteCurrentFilter = filter != null && !filter.isBuiltIn && isFilterDirty
        // Example: with no filter selected, a dirty draft that has rows but no source row,
        // advanced rows or advanced groups gives false. With a built-in filter selected, any dirty
        // draft can be saved but never overwritten.
        val canSaveFilter = when {
            canOverwriteCurrentFilter -> true
            filter != null -> isFilterDirty
            else -> isFilterDirty && hasVisibleFilterContent
        }
        val canResetFilter = isFilterDirty

        FilterButtonState(
            hasActiveFilters = hasActiveFilters,
            isFilterDirty = isFilterDirty,
            canSaveFilter = canSaveFilter,
            canResetFilter = canResetFilter,
            canOverwriteCurrentFilter = canOverwriteCurrentFilter,
        )
    }.stateIn(scope, SharingStarted.Eagerly, FilterButtonState(false, false, false, false, false))

    /**
     * Missing paging stats give a count of 0 and a null duration; the count label also takes the
     * number of selected track ids.
     */
    val listState: StateFlow<TracksToolbarUiModel> = combine(
        summaryState, pagingQueryStats, selectedTrackIds, selectedPlaylistTag
    ) { summary, pagingStats, selectedIds, playlistTag ->
        val count = pagingStats?.trackCount?.toInt() ?: 0
        val duration = pagingStats?.durationSeconds?.toInt()
        TracksToolbarUiModel(
            trackCountLabel = formatTrackCount(count, selectedIds.size),
            totalDurationLabel = formatDuration(duration),
            totalSizeLabel = null,
            linkedPlaylistName = playlistTag?.name,
            syncPlaylistEnabled = false,
            hasActiveFilters = summary.hasActiveFilters,
            isFilterDirty = summary.isFilterDirty,
            canSaveFilter = summary.canSaveFilter,
            canResetFilter = summary.canResetFilter,
            canOverwriteCurrentFilter = summary.canOverwriteCurrentFilter,
        )
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        TracksToolbarUiModel(formatTrackCount(0, 0), formatDuration(null), null, null, false, false, false, false, false, false)
    )
}

/** Copies this payload with its last constructor field set to null. */
private fun SavedUiFilterPayload.copyWithLastFieldCleared(): SavedUiFilterPayload =
    copy(component1(), component2(), component3(), component4(), component5(), null)
