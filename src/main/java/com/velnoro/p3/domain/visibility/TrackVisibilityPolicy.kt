package com.velnoro.p3.domain.visibility

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackVisibility
import com.velnoro.p3.domain.core.TrackVisibilityScope

object TrackVisibilityPolicy {
    /** True when no copy of the track is visible in [scope], so its row shows disabled. */
    fun visibilityOf(track: Track2, scope: TrackVisibilityScope): Boolean = TrackVisibility.visibleDetails(track, scope).isEmpty()
}
