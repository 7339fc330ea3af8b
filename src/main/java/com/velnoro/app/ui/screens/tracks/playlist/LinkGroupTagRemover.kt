/*
 * Reports every other tag that shares a link group to a live sync listener, leaving out the given
 * tag by key.
 */
package com.velnoro.app.ui.screens.tracks.playlist

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.sync.live.LiveSyncListener

internal class LinkGroupTagRemover(
    private val listener: LiveSyncListener,
    private val viewModel: PlaylistViewModel,
    private val linkGroupId: String,
    private val tag: Tag,
) {
    suspend fun collectWith() {
        // A failed lookup counts as an empty group, so nothing is reported.
        val tags = runCatching { viewModel.tagRepository.getTagsByLinkGroupId(linkGroupId) }
            .getOrDefault(emptyList())
        val filtered = tags.filter { TagKeys.keyOf(it) != TagKeys.keyOf(tag) }
        filtered.forEach { t -> listener.onTagUpdated(t) }
    }
}
