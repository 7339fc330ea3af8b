package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.graph.LinkData
import com.velnoro.p3.domain.graph.NodeData
import kotlinx.serialization.Serializable

/**
 * Serializable response to a track batch request.
 */
@Serializable
data class TrackBatchResponse(
    val tagId: String,
    val nodes: List<NodeData>,
    val links: List<LinkData>,
    val batchIndex: Int,
    val totalBatches: Int?,
    val isComplete: Boolean,
    val generation: Long = 0
)
