/*
 * Wraps a TrackListViewModel so that two filter nodes are merged by its withCaptureTrackBlocker
 * through a plain suspend call.
 */
package com.velnoro.app.ui.screens.tracks

import com.velnoro.p3.domain.filtering.FilterNode

private class CaptureTrackBlockerRef(
    private val receiver: TrackListViewModel,
) {
    suspend operator fun invoke(
        it: FilterNode,
        other: FilterNode,
    ): FilterNode =
        receiver.withCaptureTrackBlocker(it, other)
}
