/*
 * Desktop rendering of the flow-field graph. It passes state, events and callbacks to
 * NativeFlowFieldView. When the view is not visible, it shrinks it to zero size instead of
 * removing it from composition.
 */
package com.velnoro.p3.ui.components.flowfield

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.components.flowfield.render.NativeFlowFieldView

@Composable
fun PlatformFlowFieldGraphView(
    state: FlowFieldGraphViewState,
    events: FlowFieldGraphViewEvents,
    modifier: Modifier,
    visible: Boolean,
    selectedIndex: Int,
    onSelectionChange: (Int) -> Unit,
    callbacks: FlowFieldCallbacks?
) {
    // Reruns whenever visibility or the selected index changes. Only a hidden view with a nonzero
    // index triggers the callback.
    LaunchedEffect(visible, selectedIndex) {
        if (!visible && selectedIndex != 0) onSelectionChange(selectedIndex)
    }
    NativeFlowFieldView(
        state = state,
        events = events,
        modifier = if (visible) modifier else Modifier.Companion.size(0.dp),
        callbacks = callbacks
    )
}
