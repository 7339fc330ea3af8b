/*
 * Applies one tag action to a single search result for each tag that a list submission created, in
 * sequence.
 */
package com.velnoro.p3.ui.shell.search

import com.velnoro.app.ui.shell.dialogs.CreateListSubmissionResult
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.search.SearchResult
import kotlinx.coroutines.CoroutineScope

/**
 * Calls [tagAction] for [searchResult] once per tag in
 * [CreateListSubmissionResult.createdTags], one after another.
 */
internal class TagActionLoop(private val result: CreateListSubmissionResult, private val tagAction: suspend (SearchResult, Tag) -> Boolean, private val searchResult: SearchResult) {
    suspend operator fun CoroutineScope.invoke() {
        // Tags are handled in the order createdTags yields them, and an empty collection makes no
        // calls.
        for (tag in result.createdTags) {
            // Each call is awaited before the next starts, and its returned Boolean is not
            // checked, so a false result does not stop later tags.
            tagAction(searchResult, tag)
        }
    }
}
