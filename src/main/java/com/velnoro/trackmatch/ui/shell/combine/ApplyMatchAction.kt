package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch
import kotlinx.coroutines.CoroutineScope

/** Applies [match] to the link group [linkGroupId] through the view model. */
internal class ApplyMatchAction(
    private val viewModel: CombineViewModel,
    private val linkGroupId: Long,
    private val match: CombineMatch,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The scope is unused; the work runs in whatever coroutine calls invoke.
        viewModel.finishMatch(linkGroupId, match)
    }
}
