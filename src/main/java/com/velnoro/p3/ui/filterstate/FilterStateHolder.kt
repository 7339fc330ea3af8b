package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Owns the filter UI state and derives the filter predicate from each state.
 */
class FilterStateHolder {

    /**
     * Only this holder can write states; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(FilterUiState())
    val state: StateFlow<FilterUiState> = _state.asStateFlow()

    /** Builds the filter predicate for the given state. */
    private fun predicateOf(filterUiState: FilterUiState): FilterNode = filterUiState.toFilterNode()

    /** Emits the filter predicate for every state change. */
    fun predicate(): Flow<FilterNode> = state.map { filterUiState ->
        predicateOf(filterUiState)
    }
}
