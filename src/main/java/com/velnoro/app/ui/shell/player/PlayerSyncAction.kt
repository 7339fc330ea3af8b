package com.velnoro.app.ui.shell.player

import com.velnoro.p3.domain.core.Track
import com.velnoro.p3.domain.sync.track.SyncScheduler
import kotlinx.coroutines.CoroutineScope

/** Runs a sync for this track. */
internal fun playerSyncAction(
    syncer: SyncScheduler,
    track: Track,
): suspend CoroutineScope.() -> Unit = {
    syncer.sync(track)
}
