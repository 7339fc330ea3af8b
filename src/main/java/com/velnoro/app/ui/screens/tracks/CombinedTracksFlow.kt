package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.screens.tracks.uimodel.TracksListItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Expects exactly seven flows in fixed order: tracks, search state, filter toolbar state, saved
 * filter, selected source name, local sources, cloud sources.
 */
class CombinedTracksFlow(
    private val flows: Array<kotlinx.coroutines.flow.Flow<Any>>,
    private val trackScope: TrackScope
) : kotlinx.coroutines.flow.Flow<ScopeViewState> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<ScopeViewState>) {
        // Reordering or dropping any flow breaks the positional casts below at runtime with a
        // ClassCastException.
        kotlinx.coroutines.flow.combine(*flows) { objs ->
            val list = objs[0] as List<TracksListItem>
            val searchState = objs[1] as TracksSearchState
            val filterState = objs[2] as TracksFilterToolbarUiState
            val savedFilter = objs[3] as SavedFilter?
            val selectedSource = objs[4] as String?
            val localSources = objs[5] as List<Source>
            val cloudSources = objs[6] as List<Source>

            ScopeViewState(
                scope = trackScope,
                columns = list,
                header = TracksTableHeaderUiState(
                    title = TracksScreenStateFactory.sectionTitle(trackScope, savedFilter, selectedSource, localSources, cloudSources),
                    searchQuery = searchState.searchQuery,
                    isSearchInProgress = searchState.searchPhaseState.isInProgress,
                    currentSavedFilterId = savedFilter?.id,
                    currentSavedFilterIsDefault = savedFilter == null || savedFilter.isDefault,
                    selectedSourceName = sourceNameOf(trackScope),
                    currentSourceKey = childKeyOf(trackScope),
                    canSaveFilter = filterState.canSaveFilter,
                    canResetFilter = filterState.canResetFilter,
                    isFilterApplied = filterState.isFilterApplied
                ),
                content = when (trackScope) {
                    is TrackScope.PlaylistScope -> TracksContent.PlaylistContent(trackScope.tag)
                    else -> TracksContent.EmptyContent
                },
                isReady = true
            )
        }.collect(collector)
    }
}
