package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.combine.TrackMatchStatus
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching

/**
 * The combined list's [tracks] with the ones that remain to settle first: a track whose match on
 * one of [lists] is still looked for or waits for a check comes before the rest, each group in the
 * order given.
 */
fun withRemainingTracks(
    tracks: List<CombineListTrack>,
    lists: List<CombineListCandidate>,
    matching: CombineReviewMatching,
): List<CombineListTrack> = tracks.sortedBy { track ->
    lists.none { list ->
        val status = matching.findKey(track, list.sourceInstanceId)?.let { matching.states[it] }?.status
        status != null && (status.isSearching || status == TrackMatchStatus.MATCH_CHECK)
    }
}
