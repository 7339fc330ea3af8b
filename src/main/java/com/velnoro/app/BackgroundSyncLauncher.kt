/*
 * Waits a bounded time for background syncs to finish, then calls cancelSyncs and closeApplication
 * in that order, whether or not the wait succeeded.
 */
package com.velnoro.app

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.SyncStatusHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class BackgroundSyncLauncher(
    private val appScope: ApplicationScope,
    private val syncService: BackgroundSyncService,
    private val window: FrameWindowScope,
) {
    suspend fun runAppSync(scope: CoroutineScope) {
        // Wait, for a bounded time, until no sync is pending any more.
        withTimeoutOrNull(SyncTimeout) {
            // first suspends until a state list with nothing pending arrives; on timeout,
            // withTimeoutOrNull returns null and the shutdown steps still run.
            syncService.syncStates().first { syncStates -> !SyncStatusHelper.hasPending(syncStates) }
        }
        cancelSyncs(syncService, window)
        closeApplication(appScope)
    }
}
