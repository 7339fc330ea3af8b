package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each tag list from [source] to the availability of [tag].
 */
class TagResultFlow(
    private val source: Flow<List<Tag>>,
    private val viewModel: TrackListViewModel,
    private val tag: Tag,
) : Flow<ContextBadgeAvailability> {
    override suspend fun collect(collector: FlowCollector<ContextBadgeAvailability>) {
        // A new collector is made per collect call, wrapping the downstream collector with the
        // same view model and tag.
        source.collect(TagResultCollector(collector, viewModel, tag))
    }
}
