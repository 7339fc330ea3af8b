package com.velnoro.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.domain.sync.collection.CollectionProgressSource
import com.velnoro.p3.domain.update.UpdateAvailabilityChecker
import kotlinx.coroutines.CoroutineScope

/**
 * When [flag] is set and no sync is pending, clears [flag] and, if an update is
 * available, calls [exitApp].
 */
internal class SyncStatusChecker(private val appScope: ApplicationScope, private val flag: MutableState<Boolean>, private val service: BackgroundSyncService, private val progressSource: CollectionProgressSource) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs only while the flag is set, so one request leads to at most one exit check.
        if (!flag.value) return
        if (!MainComposables.hasPendingSync(service, progressSource)) {
            // Cleared before the update check so later runs return early even if no update is
            // found.
            flag.value = false
            if (UpdateAvailabilityChecker.isAvailable()) {
                exitApp(appScope)
            }
        }
    }
}
