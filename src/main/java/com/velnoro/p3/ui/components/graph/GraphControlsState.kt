/*
 * Holds the observable Compose state behind a graph view's controls: node and edge lists, zoom,
 * page, scroll, viewport and focus ranges, tag selection and expansion, mode, search text and
 * graph data. Each property is backed by mutableStateOf, so any composable that reads it
 * recomposes when it is written. Only mode and expandedTags report writes through the constructor
 * callbacks; every other property changes without notifying anyone.
 */
package com.velnoro.p3.ui.components.graph

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.velnoro.p3.domain.graph.GraphData
import com.velnoro.p3.domain.graph.GraphMode
import com.velnoro.p3.domain.graph.viewport.ViewBounds

class GraphControlsState(
    private val onGraphModeChanged: (GraphMode) -> Unit,
    private val onExpandedTagsChanged: (Set<String>) -> Unit
) {
    var nodes: List<Any> by mutableStateOf(emptyList())

    var edges: List<Any> by mutableStateOf(emptyList())

    var zoomLevel: Int by mutableStateOf(0)

    /**
     * Exposed as a raw MutableState rather than a delegated property, so callers read and write
     * through .value.
     */
    val selectedNode = mutableStateOf<Any?>(null)

    var pageIndex: Int by mutableStateOf(0)

    private val expandedTagsState = mutableStateOf<Set<String>>(emptySet())

    /**
     * The setter stores the value before calling onExpandedTagsChanged, so the callback sees the
     * new set if it reads back, and it fires on every assignment, even an equal one.
     */
    var expandedTags: Set<String>
        get() = expandedTagsState.value
        set(value) { expandedTagsState.value = value; onExpandedTagsChanged(value) }

    var scrollOffset: Int by mutableStateOf(0)

    var focusRanges: List<ViewBounds> by mutableStateOf<List<ViewBounds>>(listOf(ViewBounds()))

    var viewport: ViewBounds by mutableStateOf(ViewBounds())

    var selectedTags: Set<String> by mutableStateOf<Set<String>>(emptySet())

    val hoveredTag = mutableStateOf<Any?>(null)

    private val modeState = mutableStateOf(GraphMode.Default)

    var mode: GraphMode
        get() = modeState.value
        set(value) { modeState.value = value; onGraphModeChanged(value) }

    val pendingAction = mutableStateOf<Any?>(null)

    var graphData: GraphData by mutableStateOf(GraphData(emptyList(), emptyList()))

    var searchQuery: String by mutableStateOf("")
}
