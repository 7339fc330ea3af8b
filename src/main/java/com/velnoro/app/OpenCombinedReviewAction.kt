/*
 * Forwards a Long id to the combine view model to open a combined review.
 */
package com.velnoro.app

import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

class OpenCombinedReviewAction(
    private val viewModel: CombineViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.openCombinedReview(id)
    }
}
