package com.velnoro.p3.ui.screens.graph

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.graph.NodeData

/**
 * Immutable snapshot of tags and graph nodes.
 */
data class TagSnapshot(
    val tags: List<Tag>,
    val nodes: List<NodeData>
)
