/*
 * Chooses how the tracks for a tag are observed and forwards the resulting
 * ContextBadgeAvailability values to the collector.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class TagTracksFlow(
    private val viewModel: TrackListViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<ContextBadgeAvailability?>,
        tag: Tag?
    ) {
        // A null tag yields a single null and then completes.
        val dataFlow: Flow<ContextBadgeAvailability?> = when {
            // Only a tag whose capabilities report hasOrder as true takes the ordered path; null
            // capabilities or false fall to the effective-tag branch.
            tag != null && tag.capabilities?.hasOrder == true -> {
                val allTracksByTag = viewModel.libraryRepository.getAllTracksByTag(tag)
                OrderedTagTracksFlow(allTracksByTag, viewModel, tag)
            }
            tag != null -> {
                val allTracksByEffectiveTag = viewModel.libraryRepository.getAllTracksByEffectiveTag(tag)
                EffectiveTagTracksFlow(allTracksByEffectiveTag, viewModel, tag)
            }
            else -> flowOf(null)
        }

        collector.emitAll(dataFlow)
    }
}
