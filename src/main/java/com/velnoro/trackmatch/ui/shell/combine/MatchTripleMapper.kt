package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch

/** Bundles the match results, the review under way and the matching flag for [MatchSyncAction]. */
internal class MatchTripleMapper {
    /**
     * Only pairs up the three values so a single argument reaches MatchSyncAction; nothing is
     * filtered.
     */
    suspend operator fun invoke(
        results: Map<Long, CombineMatch>,
        review: CombinedListReviewUi?,
        matchingEnabled: Boolean,
    ): Triple<Map<Long, CombineMatch>, CombinedListReviewUi?, Boolean> = Triple(results, review, matchingEnabled)
}
