package com.velnoro.p3.ui.shell.compact.refresh

import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

/**
 * Compose state read by the pull-to-refresh indicator. `indicatorOffset` maps
 * the pull's distance fraction to pixels within [regionPx]
 * ([CompactPullToRefresh.progressToPixels]).
 */
@Stable
internal class PullRefreshIndicatorState(
    private val pullRefreshState: PullToRefreshState,
    val regionPx: Float,
    private val refreshingState: State<Boolean>,
    private val fingerDownState: State<Boolean>,
) {
    val isRefreshing: Boolean get() = refreshingState.value

    val isFingerDown: Boolean get() = fingerDownState.value

    /**
     * Forwards the material3 state as is; the pull can take it above 1, so nothing here clamps it.
     */
    val distanceFraction: Float get() = pullRefreshState.distanceFraction

    /**
     * Recomputed on every read from the live pull fraction, so callers that read it inside
     * composition or layout follow the pull without holding a copy.
     */
    val indicatorOffset: Int get() = progressToPixels(distanceFraction, regionPx)
}
