/*
 * Carries a typed batch of graph nodes and links with a progress value through
 * kotlinx.serialization.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.graph.LinkData
import com.velnoro.p3.domain.graph.NodeData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys error and generation map to errorMessage and filterVersion; when decoding,
 * absent totalNodes, error and generation become null, null and 0.
 */
@Serializable
data class StreamMessage(
    val type: String,
    val nodes: List<NodeData>,
    val links: List<LinkData>,
    val progress: Float,
    val totalNodes: Int? = null,
    @SerialName("error") val errorMessage: String? = null,
    @SerialName("generation") val filterVersion: Long = 0
)
