/*
 * Turns seven upstream flows into a single stream of ScopeViewState for one fixed TrackScope. Each
 * collect call starts a fresh combine over the array, so every collector gets its own upstream
 * subscriptions. Any new value from any of the flows rebuilds the whole state from the latest
 * value of all seven.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.data.preferences.ColumnSpec
import com.velnoro.p3.domain.core.LibraryFolder
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SavedFilter
import kotlinx.coroutines.flow.FlowCollector

/**
 * Expects exactly seven flows in fixed order: the scope's columns, search state, filter toolbar state, saved
 * filter, selected source name, the lists, the library's folders.
 */
class CombinedTracksFlow(
    private val flows: Array<out kotlinx.coroutines.flow.Flow<*>>,
    private val trackScope: TrackScope
) : kotlinx.coroutines.flow.Flow<ScopeViewState> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<ScopeViewState>) {
        // combine emits nothing until every flow has produced at least one value, so one silent
        // flow holds back the whole state.
        kotlinx.coroutines.flow.combine(*flows) { objs ->
            val list = objs[0] as List<ColumnSpec>
            val searchState = objs[1] as TracksSearchState
            val filterState = objs[2] as TracksFilterToolbarUiState
            val savedFilter = objs[3] as SavedFilter?
            val selectedSource = objs[4] as String?
            val tags = objs[5] as List<Tag>
            val folders = objs[6] as List<LibraryFolder>

            ScopeViewState(
                scope = trackScope,
                columns = list,
                header = TracksTableHeaderUiState(
                    title = TracksScreenStateFactory.sectionTitle(trackScope, savedFilter, selectedSource, tags, folders),
                    searchQuery = searchState.searchQuery,
                    isSearchInProgress = searchState.searchPhaseState.isSearching,
                    currentSavedFilterId = savedFilter?.id,
                    currentSavedFilterIsDefault = savedFilter == null || savedFilter.isBuiltIn,
                    selectedSourceName = trackScope.sourceNameOf(),
                    selectedSourceChildKey = trackScope.childKeyOf(),
                    canSaveFilter = filterState.canSaveFilter,
                    canResetFilter = filterState.canResetFilter,
                    canOverwriteCurrentFilter = filterState.canOverwriteCurrentFilter
                ),
                content = when (trackScope) {
                    is TrackScope.PlaylistScope -> TracksContent.Playlist(trackScope.tag)
                    else -> TracksContent.EmptyContent
                },
                isReady = true
            )
        }.collect(collector)
    }
}
