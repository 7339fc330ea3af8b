package com.velnoro.p3.ui.components.flowfield.render

import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldRendererData

/**
 * Holds the current flow-field artifact, its renderer data, and a generation counter.
 */
internal class FlowFieldHolder {
    var artifact: FlowFieldArtifact? = null
    var rendererData: FlowFieldRendererData? = null
    /**
     * Lets a reader tell whether the artifact and renderer data it saw are still current.
     */
    var generation: Int = 0
}
