package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.app.ui.shell.dialogs.CombineListTrack
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewMatching

/**
 * State returned by [rememberCombineSuggestionReview]: the loaded tracks,
 * whether they are still loading, and the combine matching for the review.
 */
class CombineReviewState(
    val tracks: List<CombineListTrack>,
    val trackLoading: Boolean,
    val matching: CombineReviewMatching,
)
