package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable

/**
 * Each state owns its own row list; Searching keeps rows so earlier results stay visible while a
 * query runs.
 */
@Immutable
internal sealed interface SearchBody {
    data object BeforeTyping : SearchBody
    data class Searching(val rows: List<SearchResultRowUiModel>) : SearchBody
    data class Results(
        val rows: List<SearchResultRowUiModel>,
        val showsCapNotice: Boolean,
    ) : SearchBody
    data class NoResults(val query: String) : SearchBody
}
