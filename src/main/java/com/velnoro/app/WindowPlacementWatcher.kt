/*
 * Watches the window's placement through Compose snapshots and passes each distinct value to
 * PlacementMaximizedCollector, which saves the maximized flag.
 */
package com.velnoro.app

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * On window placement change, persists only the maximized flag.
 */
internal class WindowPlacementWatcher(private val state: WindowState, private val preferences: PreferencesRepository) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A snapshotFlow never completes, so this collect keeps running until the calling
        // coroutine is cancelled.
        snapshotFlow { state.placement }
            .distinctUntilChanged()
            .collect(PlacementMaximizedCollector(preferences))
    }
}
