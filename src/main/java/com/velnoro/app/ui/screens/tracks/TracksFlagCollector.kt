/*
 * On each false value, while a pending deletion state is set, applies TrackScope.AllSources; true
 * values do nothing.
 */
package com.velnoro.app.ui.screens.tracks

import kotlinx.coroutines.flow.FlowCollector

class TracksFlagCollector(
    private val viewModel: TrackListViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && viewModel.pendingDeletionState.value != null) {
            viewModel.applyFilterUpdate(TrackScope.AllSources)
        }
    }
}
