package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.platform.search.SearchResult

/** Loads the keyword set for [result] through [keywordsOf]. */
internal class SearchKeywordsLoader(private val keywordsOf: suspend (SearchResult) -> kotlin.collections.Set<kotlin.String>, private val result: SearchResult) {
    suspend operator fun invoke(): kotlin.collections.Set<kotlin.String> {
        // Any failure thrown by the lambda propagates to the caller.
        return keywordsOf(result)
    }
}
