package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.matchTagsInOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** Matches the candidates against the ranked tags and merges the matched tags under [name]. */
internal class MergeTagsAction(
    private val candidates: List<CombineListCandidate>,
    private val viewModel: CombineViewModel,
    private val name: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Reads one snapshot of the ranked tags; tags ranked after this call aren't matched.
        val ordered = matchTagsInOrder(candidates, viewModel.tagRepository.rankedTags.first())
        // The matched tags keep the order matchTagsInOrder returns, and that order is what gets
        // merged under name.
        viewModel.combineTags(ordered, name)
    }
}
