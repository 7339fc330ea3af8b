/*
 * Turns a CompactSearchUiModel into the sections the compact search screen draws. buildSections
 * derives shared values once, then branches on the filter: All previews up to three rows of each
 * section, Library lists only library rows, Everywhere lists every platform row, and All with no
 * library rows falls back to Everywhere.
 */
package com.velnoro.p3.ui.shell.compact.search

internal fun seeAllLabel(count: Int): String =
    "See all $count"

internal fun buildSections(
    model: CompactSearchUiModel,
    emptySkeletonRows: Int,
    moreSkeletonRows: Int,
): CompactSearchSections {
    // Only a Ready body counts as a search in progress, which drives the skeleton and
    // initial-loading cases below.
    val searching = model.body is SearchBody.Ready
    val results = when (val content = model.body) {
        is SearchBody.Ready -> content.rows
        is SearchBody.LimitedBody -> content.rows
        SearchBody.EmptyBody, is SearchBody.Failed -> emptyList()
    }
    val capNotice = (model.body as? SearchBody.LimitedBody)?.showsCapNotice ?: false
    // The count may lag behind the loaded rows, so the larger value wins: a count of 2 with 5 rows
    // gives 5.
    val libraryTotal = maxOf(model.libraryTotalCount, model.libraryRows.size)
    val noLibraryYet = model.libraryFilter == CompactSearchFilter.All && model.libraryRows.isEmpty()
    val effectiveFilter = if (noLibraryYet) CompactSearchFilter.Everywhere else model.libraryFilter

    return when (effectiveFilter) {
        CompactSearchFilter.All -> {
            val librarySlice = model.libraryRows.take(3)
            val resultsSlice = results.take(3)
            // While searching, pad the platform section up to three rows with skeletons.
            val skeletonRows = if (searching) (3 - resultsSlice.size).coerceAtLeast(0) else 0
            // Example: 5 library rows, a total of 10 and 1 result while Ready give 3 library rows
            // with "See all 10", 1 platform row and 2 skeletons, so the platform header still
            // shows.
            CompactSearchSections(
                libraryRows = librarySlice,
                showsLibraryHeader = librarySlice.isNotEmpty(),
                librarySeeAll = libraryTotal.takeIf { it > librarySlice.size }?.let(::seeAllLabel),
                platformRows = resultsSlice,
                showsPlatformHeader = resultsSlice.isNotEmpty() || skeletonRows > 0,
                showsPlatformSeeAll = results.size > resultsSlice.size,
                skeletonRows = skeletonRows,
                showsCapNotice = false,
                showsRankingStatus = model.rankingAvailable,
                nothingFound = false,
            )
        }

        CompactSearchFilter.Library -> {
            // Initial loading needs a Ready body with neither library nor platform rows yet, and
            // it gets the full skeleton block.
            val initialLoading = searching && model.libraryRows.isEmpty() && results.isEmpty()
            CompactSearchSections(
                libraryRows = model.libraryRows,
                showsLibraryHeader = false,
                librarySeeAll = null,
                platformRows = emptyList(),
                showsPlatformHeader = false,
                showsPlatformSeeAll = false,
                skeletonRows = when {
                    initialLoading -> emptySkeletonRows
                    // Trailing skeletons appear only while more rows are being fetched and the
                    // total says some remain, e.g. 20 of 50 loaded.
                    model.isLoadingMore && model.libraryRows.size < libraryTotal -> moreSkeletonRows
                    else -> 0
                },
                showsCapNotice = false,
                showsRankingStatus = false,
                nothingFound = model.libraryRows.isEmpty() &&
                    !initialLoading && model.body != SearchBody.EmptyBody,
            )
        }

        CompactSearchFilter.Everywhere -> {
            CompactSearchSections(
                libraryRows = emptyList(),
                showsLibraryHeader = false,
                librarySeeAll = null,
                platformRows = results,
                showsPlatformHeader = false,
                showsPlatformSeeAll = false,
                skeletonRows = when {
                    // There are no skeletons outside a Ready search; an empty Ready list gets the
                    // full block, and a partial list gets the trailing rows.
                    !searching -> 0
                    results.isEmpty() -> emptySkeletonRows
                    else -> moreSkeletonRows
                },
                showsCapNotice = capNotice,
                showsRankingStatus = model.rankingAvailable,
                nothingFound = model.body is SearchBody.Failed ||
                    (model.body is SearchBody.LimitedBody && results.isEmpty()),
            )
        }
    }
}
