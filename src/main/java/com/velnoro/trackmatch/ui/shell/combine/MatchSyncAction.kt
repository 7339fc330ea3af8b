/*
 * Reacts to each bundle of match results, the review under way and the matching flag. It replaces
 * the shared map of active matches and posts feedback for the active groups outside the review. It
 * also launches the apply action for one group that dropped out unlinked. The Ref carries the
 * active map from one call to the next.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps [matchesByKey] in step with the active match results, posts match feedback and applies
 * the last removed, unlinked match that isn't the group under review.
 */
internal class MatchSyncAction(
    private val viewModel: CombineViewModel,
    private val matchesByKey: Ref.ObjectRef<Map<Long, CombineMatch>>,
) {
    suspend operator fun invoke(triple: Triple<Map<Long, CombineMatch>, CombinedListReviewUi?, Boolean>) {
        val (results, gatedReview, matchingEnabled) = triple
        if (!matchingEnabled) {
            matchesByKey.element = emptyMap()
            viewModel.feedbackSink.post("combine-track-matching")
            return
        }
        val currentGroupId = gatedReview?.linkGroupId

        val activeResults: Map<Long, CombineMatch> = results.filterValues { it.isActive }

        // These are the groups that were active in the previous call but are not active now.
        val keyRemoved: List<Long> = matchesByKey.element.keys.filter { it !in activeResults }

        // Only groups still in the results and not linked count, and the last one outside the
        // review is chosen; for example, if groups 3 and 5 were removed and 5 is under review,
        // group 3 is picked.
        val fallbackRemovedGroup: Pair<Long, CombineMatch>? =
            keyRemoved.mapNotNull { groupId -> results[groupId]?.takeIf { !it.isLinked }?.let { groupId to it } }
                .lastOrNull { (id, _) -> currentGroupId == null || id != currentGroupId }

        matchesByKey.element = activeResults

        val visibleEntries: Map<Long, CombineMatch> = activeResults.filterKeys { id -> currentGroupId == null || id != currentGroupId }

        if (visibleEntries.isNotEmpty()) {
            viewModel.feedbackSink.post(viewModel.buildMatchFeedbackOf(visibleEntries))
        } else if (fallbackRemovedGroup != null) {
            viewModel.feedbackSink.post("combine-track-matching")
        } else {
            // When there is nothing to show and no group was picked, the generic message is posted
            // only after a 1.5-second wait.
            delay(1_500)
            viewModel.feedbackSink.post("combine-track-matching")
        }

        if (fallbackRemovedGroup != null) {
            val (groupId, match) = fallbackRemovedGroup
            viewModel.scope.launch {
                ApplyMatchAction(viewModel, groupId, match).invoke(this)
            }
        }
    }
}
