/*
 * Forwards filter changes to an optional GraphController and logs a warning when there is none.
 * Without a controller, count falls back to a flow holding null, and available reports whether a
 * controller was given.
 */
package com.velnoro.p3.ui.screens.graph.controllers

import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.logging.AppLogger
import com.velnoro.planner.ui.screens.graph.GraphController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Starts graph streaming through the platform's controller, when one is available.
 */
class PlaybackState(
    private val controller: GraphController?
) {
    private val count: StateFlow<Int?> = controller?.observeCount() ?: MutableStateFlow<Int?>(null).asStateFlow()
    val available: Boolean = controller != null

    /**
     * The getter calls AppLogger.instance() on every access instead of storing a logger.
     */
    private val logger: AppLogger
        get() = AppLogger.instance()

    fun applyFilter(filter: FilterNode?) {
        // A null filter is still passed on to setFilter when a controller exists.
        controller?.let {
            logger.debug("GraphStreamingController") {
                "Starting/restarting streaming with filter: $filter"
            }
            it.setFilter(filter)
        } ?: logger.warn("GraphStreamingController") {
            "Streaming not available on this platform"
        }
    }
}
