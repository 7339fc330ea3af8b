/*
 * Holds a fixed tag list and, for each SearchResult it is given, returns collectAssociationKeys
 * for that result and those tags.
 */
package com.velnoro.app

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.ui.shell.search.TagSyncController
import com.velnoro.p3.platform.search.SearchResult

private class SearchTagNamesCoroutine(
    private val ext: TagSyncController,
    private val tags: List<Tag>,
) {
    suspend operator fun invoke(session: SearchResult) = ext.collectAssociationKeys(session, tags)
}
