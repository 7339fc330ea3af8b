/*
 * Runs one platform search for a pick request and writes the resulting candidate rows into the
 * view model's match state, marking it as loading first.
 */
package com.velnoro.trackmatch.ui.shell.combine

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private class TrackMatchJob(
    private val viewModel: CombineViewModel,
    private val request: TrackPickRequest,
    private val query: String,
    private val delayFirst: Boolean,
) {
    suspend operator fun invoke() {
        if (delayFirst) delay(400L)
        // A null state stays null, so no loading flag is shown.
        viewModel.matchStateFlow.update { it?.copy(loading = true) }

        val track = viewModel.tagRepository.getTrackById(request.key.id)
        val alreadyLinked = viewModel.matchesByKey.value[request.key]?.matchedIds.orEmpty()
        val candidates = viewModel.platformSearch.search(track, request.platform, query)
            .map { hit ->
                TrackPickCandidateUi(
                    spotifyTrack = hit.track,
                    confidencePercent = hit.score?.let { (it * 100).toInt().coerceIn(0, 100) },
                    alreadyMatched = hit.track.idAtSource in alreadyLinked,
                )
            }

        // Results for a request that is no longer shown are dropped.
        viewModel.matchStateFlow.update { current ->
            if (current?.request != request) current else current.copy(loading = false, candidates = candidates)
        }
    }
}
