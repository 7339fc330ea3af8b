package com.velnoro.p3.ui.shell.search

import com.velnoro.p3.platform.search.SearchResult

/** A [SearchResult] paired with its row key. */
data class KeyedSearchResult(
    val key: String,
    val result: SearchResult,
)
