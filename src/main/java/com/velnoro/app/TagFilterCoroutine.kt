package com.velnoro.app

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.shell.search.TagSyncController
import com.velnoro.p3.platform.search.SearchResult

/**
 * Suspending adapter that forwards a search result and tag to toggleTag.
 */
private class TagFilterCoroutine(
    private val ext: TagSyncController,
) {
    suspend operator fun invoke(session: SearchResult, tag: Tag) = ext.toggleTag(session, tag)
}
