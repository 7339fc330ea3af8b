/*
 * Exposes closing the combined review of one combine view model as a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

internal class CloseCombinedReviewRef(private val combine: CombineViewModel) : () -> Unit {
    override fun invoke() {
        combine.closeCombinedReview()
    }
}
