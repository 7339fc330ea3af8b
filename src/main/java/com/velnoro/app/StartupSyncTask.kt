/*
 * A startup task that ignores its coroutine scope: it cancels background syncs for this window and
 * then exits the application, in that order.
 */
package com.velnoro.app

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import com.velnoro.p3.domain.sync.BackgroundSyncService
import kotlinx.coroutines.CoroutineScope

/**
 * Startup sync task: runs [cancelSyncs] for the window, then calls
 * [exitApplication].
 */
internal class StartupSyncTask(private val appScope: ApplicationScope, private val service: BackgroundSyncService, private val windowScope: FrameWindowScope) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancelling comes first, so exitApp is reached only after cancelSyncs returns.
        MainComposables.cancelSyncs(service, windowScope)
        exitApp(appScope)
    }
}
