/*
 * Asks the sync scheduler to schedule a sync for the track fixed at construction each time it is
 * invoked.
 */
package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.sync.track.SyncScheduler
import kotlinx.coroutines.CoroutineScope

private class SyncTrackLambda(
    private val scheduler: SyncScheduler,
    private val track: Track2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scheduler.scheduleSync(track)
    }
}
