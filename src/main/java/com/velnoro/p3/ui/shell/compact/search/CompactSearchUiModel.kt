package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable

/**
 * State snapshot for the compact search screen; libraryTotal may lag behind libraryRows, which
 * buildSections reconciles.
 */
@Immutable
internal data class CompactSearchUiModel(
    val query: String,
    val content: SearchState,
    val libraryRows: List<SearchLibraryRowUiModel>,
    val libraryTotal: Int,
    val libraryLoadingMore: Boolean,
    val filter: CompactSearchFilter,
    val ranking: Boolean,
)
