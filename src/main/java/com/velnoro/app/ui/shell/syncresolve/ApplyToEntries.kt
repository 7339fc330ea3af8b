/*
 * Applies each plan through the opener's review repository, one after another in map order, then
 * calls onDone once.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.review.ReviewPlan
import kotlinx.coroutines.CoroutineScope

/** Applies each source's review plan, then reports the sources as done. */
internal class ApplyToEntries(
    private val plans: Map<Source, ReviewPlan>,
    private val onDone: (List<Source>) -> Unit,
    private val sources: List<Source>,
    private val opener: ChangeReviewOpener
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        plans.forEach { (sourceFor, it) -> opener.reviewRepository.applyPlan(sourceFor, it) }
        // Skipped if any applyPlan throws; passes the constructor's list, not the map's keys.
        onDone(sources)
    }
}
