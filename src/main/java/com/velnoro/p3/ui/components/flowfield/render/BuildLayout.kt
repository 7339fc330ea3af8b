/*
 * Builds the flow field layout from a graph artifact and the view state's renderer data, passing
 * the caller's timestamp through unchanged to FlowFieldLayoutBuilder.
 */
package com.velnoro.p3.ui.components.flowfield.render

import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewState
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldLayout
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldLayoutBuilder

fun buildLayout(artifact: FlowFieldArtifact, state: FlowFieldGraphViewState, timestamp: Long): FlowFieldLayout =
    FlowFieldLayoutBuilder.build(artifact, state.rendererData, timestamp)
