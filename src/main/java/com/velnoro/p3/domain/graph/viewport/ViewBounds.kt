package com.velnoro.p3.domain.graph.viewport

/** A part of the graph's view, in fractions of it: the whole view by default. */
data class ViewBounds(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
)
