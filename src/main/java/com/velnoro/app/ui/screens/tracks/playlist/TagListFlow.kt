/*
 * Emits the link group of one tag as lists. The first list holds only the tag itself, and later
 * lists follow repository updates to it.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest

internal class TagListFlow(
    private val tag: Tag,
    private val viewModel: PlaylistViewModel,
) {
    suspend fun collectWith(collector: FlowCollector<List<Tag>>) {
        collector.emit(listOf(tag))
        viewModel.tagRepository
            .observeTag(tag.id, tag.source.source)
            .onStart { emit(tag) }
            .transformLatest { current ->
                val groupId = current.linkGroupId
                val siblings =
                    if (groupId != null) viewModel.tagRepository.getTagsByLinkGroupId(groupId)
                    else emptyList()
                // A sibling with the updated tag's id is replaced by the updated tag, which is
                // appended when it is not in the list. distinctBy then keeps the first entry for
                // each key, and a tag with no group yields a one-item list.
                val merged =
                    siblings.map { s -> if (s.id == current.id) current else s } +
                        if (current !in siblings) listOf(current) else emptyList()
                emit(merged.distinctBy { TagKeys.keyOf(it) })
            }
            .also { collector.emitAll(it) }
    }
}
