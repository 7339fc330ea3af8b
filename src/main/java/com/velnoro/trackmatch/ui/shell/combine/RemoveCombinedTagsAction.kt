package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** Hands the link group of the first ranked tag among [keys] to the link callback, or deletes the
 * group called [name] when none of them has one. [name] always leaves the dismissed set afterwards. */
internal class RemoveCombinedTagsAction(
    private val keys: List<Tag>,
    private val viewModel: CombineViewModel,
    private val name: String?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The finally block removes name from the dismissed set even when the lookup, link or
        // delete throws.
        try {
            val members = keys.map { TagKeys.keyOf(it) }.toSet()
            val tags = viewModel.tagRepository.rankedTags.first()
            // Ranked order decides: the first ranked tag among keys that has a link group wins,
            // even if others differ.
            val groupId = tags.firstOrNull { TagKeys.keyOf(it) in members && it.linkGroupId != null }?.linkGroupId
            if (groupId != null) {
                viewModel.onLinkChosen(groupId, name)
            } else if (name != null) {
                viewModel.combineRepository.deleteGroup(name)
            }
        } finally {
            if (name != null) viewModel.dismissedKeys.update { it - name }
        }
    }
}
