/*
 * Suspending callback that hands a list of combine candidates to the combine view model and
 * returns the combine list tracks it loads.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

internal class LoadCombinedReviewTracksRef(
    private val combine: CombineViewModel,
) : suspend (List<CombineListCandidate>) -> List<CombineListTrack> {
    /**
     * It suspends for as long as the view model's load does, so it can only be invoked from a
     * coroutine.
     */
    override suspend fun invoke(candidates: List<CombineListCandidate>): List<CombineListTrack> =
        combine.loadCombinedReviewTracks(candidates)
}
