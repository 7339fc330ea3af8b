package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.app.ui.shell.syncresolve.CombineSuggestion

/**
 * UI state for the combined-list review modal: [linkGroupId] identifies the
 * link group under review and [suggestion] is the combine suggestion shown in
 * [CombinedListReviewDialog].
 */
data class CombinedListReviewUi(
    val linkGroupId: Long,
    val suggestion: CombineSuggestion,
)
