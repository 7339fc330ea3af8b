/*
 * Feeds every sync event from the background sync service into the shared already-syncing warning
 * collector until the event flow completes.
 */
package com.velnoro.app

import com.velnoro.p3.domain.sync.BackgroundSyncService
import kotlinx.coroutines.CoroutineScope

internal class SyncingSourceWarningJob(
    private val service: BackgroundSyncService,
) {
    suspend fun launch(scope: CoroutineScope) {
        service.syncEvents.collect(SyncingSourceWarningCollector)
    }
}
