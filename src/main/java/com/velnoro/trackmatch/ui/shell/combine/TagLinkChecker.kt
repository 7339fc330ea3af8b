/*
 * Collects pairs of completed key sets and, for each pair, decides whether the view model should
 * be told that matching finished for its pending link group.
 */
package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagSource
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

private class TagLinkChecker(
    private val viewModel: CombineViewModel
) : FlowCollector<Pair<Set<TagSource>, Set<Source>>> {
    override suspend fun emit(value: Pair<Set<TagSource>, Set<Source>>) {
        checkTagLinks(value)
    }

    private suspend fun checkTagLinks(pair: Pair<Set<TagSource>, Set<Source>>) {
        val synced = pair.first
        val activeLinked = pair.second
        val syncedLinkGroupId = viewModel.matchingLinkGroupId ?: return
        // Stops unless a feedback with the done id is currently shown.
        if (viewModel.feedbackSink.feedbacks.value.none { it.id == "combine-track-matching-done" }) return
        val tags = viewModel.tagRepository.rankedTags.first()
        // Tag group ids that don't parse as a long never match.
        val linkedTags = tags.filter { it.linkGroupId?.toLongOrNull() == syncedLinkGroupId }
        // A tag counts if its source is in the synced set or its source id equals any right-side
        // source id.
        val reSynced = linkedTags.any { tag ->
            tag.source in synced || activeLinked.any { it.id == tag.source.source.id }
        }
        if (reSynced) viewModel.notifyMatchingDone(syncedLinkGroupId)
    }
}
