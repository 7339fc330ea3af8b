package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.filtering.FilterNode
import kotlinx.coroutines.flow.StateFlow

/**
 * Public interface for the Graph Display Engine.
 */
interface GraphController {
    /**
     * As a StateFlow, it always holds a current value for new collectors; null until the stream
     * has started (then the port it serves on).
     */
    fun observeCount(): StateFlow<Int?>
    fun setFilter(filter: FilterNode?)
}
