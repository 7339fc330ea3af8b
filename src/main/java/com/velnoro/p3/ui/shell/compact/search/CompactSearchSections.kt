/*
 * Holds what the compact search list renders: rows and header or see-all flags for the library and
 * platform sections, a skeleton row count, and status notices.
 */
package com.velnoro.p3.ui.shell.compact.search

import androidx.compose.runtime.Immutable

@Immutable
internal data class CompactSearchSections(
    val libraryRows: List<SearchLibraryRowUiModel>,
    val showsLibraryHeader: Boolean,
    val librarySeeAll: String?,
    val platformRows: List<SearchResultRowUiModel>,
    val showsPlatformHeader: Boolean,
    val showsPlatformSeeAll: Boolean,
    val skeletonRows: Int,
    val showsCapNotice: Boolean,
    val showsRankingStatus: Boolean,
    val nothingFound: Boolean,
)
