package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.Track2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/**
 * [tag]'s available and total entries, read from the library ([TrackListViewModel.tagRepository]'s
 * lookupTag) each time [tracks], its tracks, change; null while the lookup fails.
 */
internal class OrderedTagTracksFlow(
    private val tracks: Flow<List<Track2>>,
    private val viewModel: TrackListViewModel,
    private val tag: Tag,
) : Flow<ContextBadgeAvailability?> {
    override suspend fun collect(collector: FlowCollector<ContextBadgeAvailability?>) =
        tracks.map {
            viewModel.tagRepository().lookupTag(tag).fold({ null }) { ContextBadgeAvailability(it.availableCount(), it.totalCount()) }
        }.collect(collector)
}

/** A list without an order (a tag) is counted the same way, over its effective tracks. */
internal typealias EffectiveTagTracksFlow = OrderedTagTracksFlow
