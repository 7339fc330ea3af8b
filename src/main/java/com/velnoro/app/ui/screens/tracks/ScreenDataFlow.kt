/*
 * Builds the ScopeViewState stream for one TrackScope. It gathers seven view-model and repository
 * flows and hands them, together with the scope, to CombinedTracksFlow. Only the first flow is
 * derived from the scope argument.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class ScreenDataFlow(
    private val viewModel: TrackListViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<ScopeViewState>,
        scope: TrackScope
    ) {
        val scopedSections = viewModel.observeScopedSections(scope)
        val section2 = viewModel.sourceListState
        val section3 = viewModel.searchState
        val section4 = viewModel.userRepository.observeDisplaySettings()
        val section5 = viewModel.userRepository.observeSortSettings()
        val section6 = viewModel.selectionTracker.observeSelection()
        val section7 = viewModel.refreshState

        // The array is typed Flow<*>, so position is the only thing tying each flow to its role;
        // reordering changes what CombinedTracksFlow receives at each index.
        val dataFlow = CombinedTracksFlow(
            arrayOf<Flow<*>>(
                scopedSections,
                section2,
                section3,
                section4,
                section5,
                section6,
                section7
            ),
            scope
        )

        collector.emitAll(dataFlow)
    }
}
