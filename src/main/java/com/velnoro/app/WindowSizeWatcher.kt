package com.velnoro.app

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlin.time.Duration.Companion.milliseconds

/**
 * Watches for window resize and persists the new dimensions (debounced by
 * 500 ms). Only floating sizes are saved; maximized or fullscreen sizes leave the
 * persisted width/height unchanged.
 */
internal class WindowSizeWatcher(private val state: WindowState, private val preferences: PreferencesRepository) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Placement travels with size so the saver can tell floating sizes from maximized ones.
        val flow = snapshotFlow { state.size to state.placement }
        // Only the pair that stays unchanged for 500 ms is saved, so a drag writes once at the
        // end.
        flow
            .debounce(500.milliseconds)
            .collectLatest(FloatingSizeSaver(preferences)::collectSizeChange)
    }
}
