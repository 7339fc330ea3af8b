/*
 * Turns graph control callbacks into analytics events, remembering the last mode and expanded tag
 * set so only changes are reported. GraphControlsState receives both handlers as its callbacks.
 */
package com.velnoro.p3.ui.screens.graph.controllers

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.graph.GraphMode
import com.velnoro.p3.ui.components.graph.GraphControlsState

/**
 * Sends graph-specific analytics events for mode and expansion changes.
 */
class GraphAnalytics(private val analytics: AnalyticsTracker) {
    private var currentMode: GraphMode? = null
    private var expandedTags: Set<String> = emptySet()

    private fun modeName(mode: GraphMode): String = when (mode) {
        GraphMode.ThreeD -> "3d"
        GraphMode.TwoD -> "2d"
    }

    fun onGraphModeChanged(mode: GraphMode) {
        // Repeating the current mode sends nothing, while the first call always tracks because
        // currentMode starts null.
        if (currentMode == mode) return
        currentMode = mode
        analytics.track(
            "graph.mode_changed",
            mapOf("mode" to modeName(mode))
        )
    }

    fun onExpandedTagsChanged(tags: Set<String>) {
        // Only tags absent from the previous set count, so going from {a} to {a,b,c} sends two
        // node_expanded events and collapsing sends none.
        val newlyExpanded = tags - expandedTags
        if (newlyExpanded.isNotEmpty()) {
            newlyExpanded.forEach { _ ->
                analytics.track("graph.node_expanded")
            }
        }
        expandedTags = tags
    }

    private val controlsState = GraphControlsState(
        onGraphModeChanged = ::onGraphModeChanged,
        onExpandedTagsChanged = ::onExpandedTagsChanged,
    )
}
