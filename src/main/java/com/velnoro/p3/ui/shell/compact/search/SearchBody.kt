package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable

/**
 * Each state owns its own row list; Ready keeps rows so earlier results stay visible while a
 * query runs.
 */
@Immutable
sealed interface SearchBody {
    data object EmptyBody : SearchBody
    data class Ready(val rows: List<SearchResultRowUiModel>) : SearchBody
    data class LimitedBody(
        val rows: List<SearchResultRowUiModel>,
        val showsCapNotice: Boolean,
    ) : SearchBody
    data class Failed(val query: String) : SearchBody
}
