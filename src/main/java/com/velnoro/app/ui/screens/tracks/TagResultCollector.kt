/*
 * Converts each emitted tag list into availability counts for one fixed tag and emits them
 * downstream.
 */
package com.velnoro.app.ui.screens.tracks

import arrow.core.Either
import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.FlowCollector

internal class TagResultCollector(
    private val collector: FlowCollector<ContextBadgeAvailability>,
    private val viewModel: TrackListViewModel,
    private val tag: Tag,
) : FlowCollector<List<Tag>> {
    override suspend fun emit(value: List<Tag>) {
        // Each emission looks the tag up in the repository; a Right supplies the counts, and only
        // a Left falls back to working them out from the emitted list.
        val availability = when (val result = viewModel.tagRepository().lookupTag(tag)) {
            is Either.Right -> ContextBadgeAvailability(
                availableCount = result.value.availableCount(),
                totalCount = result.value.totalCount(),
            )
            is Either.Left -> viewModel.availabilityFor(value, tag)
        }
        collector.emit(availability)
    }
}
