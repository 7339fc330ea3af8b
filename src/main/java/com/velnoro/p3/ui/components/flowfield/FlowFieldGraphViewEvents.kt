/*
 * Groups the callbacks a flow-field graph view raises; only onTooltipClick is nullable, so callers
 * may leave tooltip handling out.
 */
package com.velnoro.p3.ui.components.flowfield

data class FlowFieldGraphViewEvents(
    val onReady: () -> Unit,
    val onHoverChanged: (String?) -> Unit,
    val onSelectionChanged: (String?) -> Unit,
    val onPlayRequested: (String) -> Unit,
    val onPauseRequested: (String) -> Unit,
    val onTooltipClick: ((String) -> Unit)?,
)
