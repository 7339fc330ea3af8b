package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Flow transform step: reloads the track ids for a new filter request and emits them for its scope. */
internal class SearchCollectLambda(
    private val filter: Ref.ObjectRef<Pair<FilterNode, String>?>,
    private val viewModel: TrackListViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<ScopeTrackIds>, pair: Pair<FilterNode, String>) {
        // An identical filter and scope pair as the last one loaded is skipped, so repeated
        // upstream values cause no reload.
        if (pair == filter.element) return
        val targetScope = pair.second
        // A request for the same scope reloads only when the view model asks for a refresh; a
        // scope change always reloads.
        if (targetScope == filter.element?.second && !viewModel.shouldRefreshSearch()) {
            return
        }
        val ids = viewModel.loadIds(pair.first)
        // The pair is recorded only after the ids load, so a load that throws leaves the previous
        // pair in place.
        filter.element = pair
        collector.emit(ScopeTrackIds(targetScope, ids))
    }
}
