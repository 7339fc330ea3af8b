/*
 * One display row keyed by rowKey, with an optional TrackChange for each column: tangle, platform
 * and merged.
 */
package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.sync.merge.TrackChange

@ConsistentCopyVisibility
data class SyncReviewTrackDisplayRow internal constructor(
    val rowKey: String,
    val tangleTrack: TrackChange?,
    val platformTrack: TrackChange?,
    val mergedTrack: TrackChange?,
)
