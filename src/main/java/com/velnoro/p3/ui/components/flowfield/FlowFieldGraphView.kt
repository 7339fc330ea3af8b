package com.velnoro.p3.ui.components.flowfield

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The library's map of tracks: the platform's flow-field view over [state], reporting through
 * [events]. While not [lifecycleActive] it stays composed but takes no room, so it keeps its
 * camera and scene; [callbacks] lets zoom buttons outside it drive it.
 */
@Composable
fun FlowFieldGraphView(
    state: FlowFieldGraphViewState,
    events: FlowFieldGraphViewEvents,
    modifier: Modifier = Modifier,
    lifecycleActive: Boolean = true,
    callbacks: FlowFieldCallbacks? = null,
) {
    var selectedIndex by remember { mutableIntStateOf(0) }
    PlatformFlowFieldGraphView(state, events, modifier, lifecycleActive, selectedIndex, { selectedIndex = it }, callbacks)
}
