package com.velnoro.app.ui.shell.syncresolve

/**
 * The pager: exactly three pages (spec D12).
 */
internal data class ReviewChangesPagerUiModel(
    val pages: List<ReviewChangesPagerPageUiModel>,
) {
    val lastPageIndex: Int get() = pages.lastIndex

    /**
     * A page count other than three fails construction with IllegalArgumentException, so callers
     * never see a short or long pager.
     */
    init {
        require(pages.size == 3) { "ReviewChangesPagerUiModel always has exactly 3 pages (spec D12)." }
    }
}
