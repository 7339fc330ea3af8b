package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.platform.search.SearchResult

/**
 * `(Tag, Boolean) -> Boolean` handler that delegates to [whenEnabled]
 * or [whenDisabled] for [result], depending on the toggle flag.
 */
internal class TagFilterPredicate(private val whenEnabled: suspend (SearchResult, Tag) -> Boolean, private val result: SearchResult, private val whenDisabled: suspend (SearchResult, Tag) -> Boolean) {
    suspend operator fun invoke(tag: Tag, enabled: Boolean): Boolean {
        // The same result is passed to both handlers; only the flag picks which one runs.
        return if (enabled) whenEnabled(result, tag) else whenDisabled(result, tag)
    }
}
