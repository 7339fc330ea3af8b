/*
 * kotlinx-serializable payload pairing a tagId with its NodeData and LinkData lists.
 */
package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.graph.LinkData
import com.velnoro.p3.domain.graph.NodeData
import kotlinx.serialization.Serializable

@Serializable
data class TracksForTagResponse(
    val tagId: String,
    val nodes: List<NodeData>,
    val links: List<LinkData>
)
