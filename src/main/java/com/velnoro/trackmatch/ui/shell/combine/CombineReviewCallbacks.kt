package com.velnoro.trackmatch.ui.shell.combine

import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.combine.CombineState
import com.velnoro.p3.domain.combine.MatchKey
import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bundle of callbacks and flows the review-dialog body needs for track
 * matching. Embedders supply this when the matching pipeline is wired up;
 * when it is null, [rememberCombineReviewMatching] yields an inert
 * [CombineReviewMatching].
 */
class CombineReviewCallbacks(
    val enabled: StateFlow<Boolean>,
    val states: StateFlow<Map<MatchKey, CombineState>>,
    val openReview: (String, List<CombineListCandidate>) -> Unit,
    val closeReview: (String) -> Unit,
    val progress: (String) -> Flow<CombineMatch>,
    val onAction: (TrackMatchActionRequest) -> Unit,
    val onPlayTrack: (Long) -> Unit,
)
