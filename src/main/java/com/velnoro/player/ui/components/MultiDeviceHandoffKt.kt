package com.velnoro.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.velnoro.p3.platform.features.FeatureFlags
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.mp.KoinPlatform

/** Whether the multi-device handoff flag is on. Reads the flag from the
 *  [FeatureFlags] registered in Koin; stays `false` when Koin or the flags
 *  are not available. */
@Composable
fun multiDeviceHandoffEnabled(): Boolean {
    // The lookup runs once per composition. If Koin is missing or getting the flags throws, a
    // false flow that never changes is used.
    val flag = remember {
        KoinPlatform.getKoinOrNull()
            ?.let { runCatching { it.get<FeatureFlags>().multiDeviceHandoffEnabled }.getOrNull() }
            ?: MutableStateFlow(false)
    }
    // Recomposes whenever the flag flow emits a new value.
    return flag.collectAsState().value
}
