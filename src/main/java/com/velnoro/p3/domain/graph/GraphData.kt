package com.velnoro.p3.domain.graph

import kotlinx.serialization.Serializable

/** The library as a node-link graph: the lists and tracks ([nodes]) and what joins them ([links]). */
data class GraphData(
    val nodes: List<NodeData>,
    val links: List<LinkData>,
)

/** One node of the graph as the graph page draws it: [color] as #RRGGBB, [size] its radius. */
@Serializable
data class NodeData(
    val id: String,
    val title: String,
    val color: String,
    /** "tag" or "track". */
    val type: String,
    val size: Double,
    /** Whether the node starts expanded, its tracks shown. */
    val startOpen: Boolean,
)

/** A link from the node [source] to the node [target], by their ids. */
@Serializable
data class LinkData(
    val source: String,
    val target: String,
)
