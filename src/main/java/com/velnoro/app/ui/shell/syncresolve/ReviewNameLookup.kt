/*
 * Returns the name from the first successful review lookup for the undo confirmation, or null if
 * none succeeds.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.sync.review.ReviewOutcome

/** Resolves a display name for the undo dialog's subtitle. */
internal class ReviewNameLookup(private val undo: SyncReviewUndoConfirmation, private val opener: ChangeReviewOpener, private val source: Source) {
    suspend fun runSuspend(): String? {
        // Without keys, a single tag lookup is made; otherwise every key is looked up in order,
        // even after one succeeds.
        val plans = if (undo.keys.isEmpty()) {
            listOf(opener.reviewRepository.lookupByTag(source, undo.tagIdAtSource))
        } else {
            undo.keys.map { opener.reviewRepository.lookupDecision(source, it) }
        }
        return plans.filterIsInstance<ReviewOutcome.Success>().firstOrNull()?.name
    }
}
