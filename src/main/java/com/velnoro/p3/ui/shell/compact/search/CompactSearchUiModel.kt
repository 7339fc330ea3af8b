package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable

/**
 * State snapshot for the compact search screen; libraryTotalCount may lag behind libraryRows, which
 * buildSections reconciles.
 */
@Immutable
data class CompactSearchUiModel(
    val query: String,
    val body: SearchBody,
    val libraryRows: List<SearchLibraryRowUiModel>,
    val libraryTotalCount: Int,
    val isLoadingMore: Boolean,
    val libraryFilter: CompactSearchFilter,
    val rankingAvailable: Boolean,
    val isStale: Boolean = false,
)
