package com.velnoro.p3.ui.shell.search

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import com.velnoro.tangle.platform.SearchMatch
import com.velnoro.p3.platform.search.SearchResult
import com.velnoro.p3.ui.designsystem.AppTheme
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSearch
import com.velnoro.p3.ui.screens.preview.PreviewViewModel
import com.velnoro.p3.ui.screens.preview.SearchState
import com.velnoro.p3.ui.screens.preview.TrackSource

/**
 * Search field, divider and the body for the current search state. Without a preview
 * view model the result callbacks fall back to remembered no-op handlers.
 */
@Composable
private fun SearchEverywhereContent(
    previewViewModel: PreviewViewModel?,
    focusedSearchResult: SearchResult?,
    scrollState: ScrollState,
    query: MutableState<String>,
    searchState: State<SearchState>,
    trackSource: State<TrackSource>,
    searchResultBoundsOffset: MutableState<IntOffset>,
    previewBoundsSize: MutableState<IntSize>,
) {
    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxSize()) {
            TanglePopoverSearch(
                query.value,
                remember { { text: String -> updateQuery(query, text) } },
                Modifier.padding(horizontal = AppTheme.spacing.panelPadding),
                "Search for a track\u2026",
                true,
                "search-everywhere-query",
            )
            Spacer(Modifier.height(AppTheme.spacing.sectionGap))
            mainDivider()
            // Reading searchState.value here subscribes this content to state changes. Each change
            // recomposes and picks exactly one body: the idle placeholder, the no-results message,
            // or the result list.
            when (val state = searchState.value) {
                SearchState.Idle -> emptyState(this)
                SearchState.Empty -> noResults(this)
                is SearchState.Searching -> {
                    // Callbacks are wrapped in remember keyed on the view model, so recomposition
                    // reuses the same lambda instances; a new view model yields new handlers.
                    // Without a view model, each callback is a no-op remembered once.
                    val onSelect: (SearchResult) -> Unit =
                        previewViewModel?.let { viewModel ->
                            remember(viewModel) { { result: SearchResult -> selectResult(viewModel, result) } }
                        } ?: remember { { result: SearchResult -> ignoreResult(result) } }
                    val onStop: () -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::stopPlayback } }
                            ?: remember { { doNothing() } }
                    val onMatch: (SearchMatch) -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::openMatch } }
                            ?: remember { { match: SearchMatch -> ignoreMatch(match) } }
                    searchResults(
                        this,
                        state.results,
                        true,
                        state.savedIds,
                        onSelect,
                        onStop,
                        onMatch,
                        trackSource.value,
                        remember {
                            { result: SearchResult, rect: IntRect ->
                                selectWithBounds(searchResultBoundsOffset, previewBoundsSize, result, rect)
                            }
                        },
                        focusedSearchResult,
                        scrollState,
                    )
                }
                is SearchState.Results -> {
                    // Here selection goes to previewResult rather than selectResult, so a finished
                    // result set and an in-progress one handle a picked row differently.
                    val onSelect: (SearchResult) -> Unit =
                        previewViewModel?.let { viewModel ->
                            remember(viewModel) { { result: SearchResult -> previewResult(viewModel, result) } }
                        } ?: remember { { result: SearchResult -> ignorePendingResult(result) } }
                    val onStop: () -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::stopPlayback } }
                            ?: remember { { noOpHover() } }
                    val onMatch: (SearchMatch) -> Unit =
                        previewViewModel?.let { viewModel -> remember(viewModel) { viewModel::openMatch } }
                            ?: remember { { match: SearchMatch -> ignoreSearchMatch(match) } }
                    searchResults(
                        this,
                        state.results,
                        state.isLoading,
                        state.savedIds,
                        onSelect,
                        onStop,
                        onMatch,
                        trackSource.value,
                        remember {
                            { result: SearchResult, rect: IntRect ->
                                hoverWithBounds(searchResultBoundsOffset, previewBoundsSize, result, rect)
                            }
                        },
                        focusedSearchResult,
                        scrollState,
                    )
                }
            }
        }
    }
}
