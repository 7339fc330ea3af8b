package com.velnoro.p3.domain.feedback

import com.velnoro.p3.platform.sync.SyncState

/** Tells when a source's sync has just come into a paused state, so its notice shows once. */
object SyncChangeDetector {
    /** True when [state] is new: [previous] was no state, or a state of another kind. */
    fun isNewlyPaused(state: SyncState, previous: SyncState?): Boolean =
        previous == null || previous::class != state::class
}
