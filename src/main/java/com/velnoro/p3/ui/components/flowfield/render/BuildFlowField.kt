/*
 * Builds the flow field for a layout, using the region grid size from the view state's visuals.
 */
package com.velnoro.p3.ui.components.flowfield.render

import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewState
import com.velnoro.p3.ui.components.flowfield.scene.FlowField
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldLayout

fun buildFlowField(layout: FlowFieldLayout, state: FlowFieldGraphViewState): FlowField =
    FlowField.build(layout, state.visuals.regionGridN)
